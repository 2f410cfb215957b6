/*
 * Turns pointer calls into PointerMessage objects and queues them through the session's keyboard.
 * Each public method is synchronized on this object. Each one first updates the held button set
 * and then goes through absolute or relative. Both of those record the given point as the last
 * position, so the buttons and the last position change together on every call. A message carries
 * the whole accumulated button set, not only the buttons named in that call. Plain moves send
 * count 0.
 */
package com.valtarex.protocol.session;

import com.valtarex.protocol.session.message.Message;
import com.valtarex.video.buffer.FrameInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The pointer of a ClientSession: pointer messages through the session's event queue
 * (body: 0 absolute / 1 relative, x and y shorts, buttons byte, count byte).
 * Absolute messages carry the position; relative ones the movement since the last
 * position given (none before the first). Buttons: the mask's low three bits, then the
 * extended buttons 1-3 as bits 3-5; a press adds them, a release takes them away.
 */
public class FrameInfoImpl implements FrameInfo {

    protected final ClientSession session;
    protected int buttons;
    protected int lastX;
    protected int lastY;
    protected boolean hasLast;

    public FrameInfoImpl(ClientSession session) {
        this.session = session;
    }

    /**
     * Example: mask 5 with extended2 set gives 5 | 16 = 21; mask bits above the lowest three are
     * dropped, so mask 9 counts as 1.
     */
    static int bits(int buttonMask, boolean extended1, boolean extended2, boolean extended3) {
        return (buttonMask & 7) | (extended1 ? 8 : 0) | (extended2 ? 16 : 0) | (extended3 ? 32 : 0);
    }

    @Override
    public synchronized void pressButton(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException {
        // A press adds to the held set: pressing button 2 while button 1 is held sends 1 | 2 = 3.
        buttons |= bits(buttonMask, extended1, extended2, extended3);
        absolute(x, y, count);
    }

    @Override
    public synchronized void releaseButton(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException {
        buttons &= ~bits(buttonMask, extended1, extended2, extended3);
        absolute(x, y, count);
    }

    @Override
    public synchronized void pressButtonRelative(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException {
        buttons |= bits(buttonMask, extended1, extended2, extended3);
        relative(x, y, count);
    }

    @Override
    public synchronized void releaseButtonRelative(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException {
        buttons &= ~bits(buttonMask, extended1, extended2, extended3);
        relative(x, y, count);
    }

    @Override
    public synchronized void moveTo(int x, int y) throws IOException {
        absolute(x, y, 0);
    }

    @Override
    public synchronized void moveRelative(int x, int y) throws IOException {
        relative(x, y, 0);
    }

    void absolute(int x, int y, int count) throws IOException {
        lastX = x;
        lastY = y;
        hasLast = true;
        session.keyboard.queue(new PointerMessage(false, x, y, buttons, count));
    }

    void relative(int x, int y, int count) throws IOException {
        // The x and y given are positions, not deltas: with a last point of (100, 50), a call with
        // (110, 45) sends dx 10 and dy -5; the first call ever sends 0, 0 but still records its
        // point.
        int dx = hasLast ? x - lastX : 0;
        int dy = hasLast ? y - lastY : 0;
        lastX = x;
        lastY = y;
        hasLast = true;
        session.keyboard.queue(new PointerMessage(true, dx, dy, buttons, count));
    }

    static class PointerMessage extends Message {
        final boolean relative;
        final int x;
        final int y;
        final int buttons;
        final int count;

        PointerMessage(boolean relative, int x, int y, int buttons, int count) {
            this.relative = relative;
            this.x = x;
            this.y = y;
            this.buttons = buttons;
            this.count = count;
        }

        @Override
        public int getType() {
            return POINTER;
        }

        @Override
        public byte[] toBytes() {
            // Seven bytes, big-endian as ByteBuffer writes by default; x and y are cut to 16 bits
            // and buttons and count to 8, so an x of 70000 is sent as 4464.
            return ByteBuffer.allocate(7).put((byte) (relative ? 1 : 0)).putShort((short) x).putShort((short) y)
                    .put((byte) buttons).put((byte) count).array();
        }
    }
}
