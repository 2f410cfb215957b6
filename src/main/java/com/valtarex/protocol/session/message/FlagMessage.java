package com.valtarex.protocol.session.message;

/**
 * One on/off setting of the session (body: one byte, 1 or 0).
 */
public class FlagMessage extends Message {

    protected final boolean flag;

    public FlagMessage(boolean flag) {
        this.flag = flag;
    }

    @Override
    public int getType() {
        return FLAG;
    }

    @Override
    public byte[] toBytes() {
        // The body is always exactly one byte.
        return new byte[]{(byte) (flag ? 1 : 0)};
    }
}
