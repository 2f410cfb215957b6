package com.valtarex.protocol.session.message;

/**
 * Asks the server to start the video stream again, after a flag and a screen size (no body).
 */
public class ResyncMessage extends Message {

    @Override
    public int getType() {
        return RESYNC;
    }

    @Override
    public byte[] toBytes() {
        // No body: only the type and a length of 0.
        return new byte[0];
    }
}
