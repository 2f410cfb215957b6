package com.valtarex.protocol.session.message;

import java.nio.ByteBuffer;

/**
 * The screen size the client asks for (body: width and height, big-endian shorts).
 */
public class ScreenSizeMessage extends Message {

    protected final int width;
    protected final int height;

    public ScreenSizeMessage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getType() {
        return SCREEN_SIZE;
    }

    @Override
    public byte[] toBytes() {
        // Each value keeps its low 16 bits: a width of 70000 goes as 4464.
        return ByteBuffer.allocate(4).putShort((short) width).putShort((short) height).array();
    }
}
