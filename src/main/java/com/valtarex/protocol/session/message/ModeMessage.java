package com.valtarex.protocol.session.message;

/**
 * The video mode the client asks for: full compression on or off, and the colour mode
 * (body: one byte 1/0, one byte colour mode).
 */
public class ModeMessage extends Message {

    protected boolean enabled;
    protected int value;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return MODE;
    }

    @Override
    public byte[] toBytes() {
        // Only the low 8 bits of value are sent: 257 goes as 1.
        return new byte[]{(byte) (enabled ? 1 : 0), (byte) value};
    }
}
