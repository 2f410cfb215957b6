/*
 * Sends a ClientSession's key presses and releases to the server as key messages on the session's
 * data queue, after first recording each change in the session's key state. A release is sent only
 * when that key state reports it.
 */
package com.valtarex.protocol.session;

import com.valtarex.protocol.buffer.io.MessageQueue;
import com.valtarex.protocol.session.message.Message;
import com.valtarex.video.buffer.ScreenInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The keyboard of a ClientSession: key messages (body: key code int, 1 press / 0 release)
 * through the session's event queue.
 */
public class ScreenInfoImpl implements ScreenInfo {

    protected final ClientSession session;

    public ScreenInfoImpl(ClientSession session) {
        this.session = session;
    }

    @Override
    public void pressKey(int keyCode) throws IOException {
        session.keyState.press(keyCode);
        queue(new KeyMessage(keyCode, true));
    }

    @Override
    public void releaseKey(int keyCode) throws IOException {
        // When keyState.release returns false, nothing is queued and no exception is thrown.
        if (session.keyState.release(keyCode)) {
            queue(new KeyMessage(keyCode, false));
        }
    }

    void queue(Message msg) throws IOException {
        MessageQueue queue = session.getDataQueue();
        // A missing queue and a refused put both raise IOException, after pressKey has already
        // updated keyState.
        if (queue == null || !queue.put(msg)) {
            throw new IOException("not connected");
        }
    }

    static class KeyMessage extends Message {
        final int keyCode;
        final boolean pressed;

        KeyMessage(int keyCode, boolean pressed) {
            this.keyCode = keyCode;
            this.pressed = pressed;
        }

        @Override
        public int getType() {
            return KEY;
        }

        @Override
        public byte[] toBytes() {
            // The body is always 5 bytes: the key code as a big-endian int, then 1 for a press or
            // 0 for a release; key code 65 pressed gives 00 00 00 41 01.
            return ByteBuffer.allocate(5).putInt(keyCode).put((byte) (pressed ? 1 : 0)).array();
        }
    }
}
