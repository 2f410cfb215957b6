package com.valtarex.protocol.session.message;

/**
 * Asks the server for the whole screen (no body).
 */
public class SyncMessage extends Message {

    @Override
    public int getType() {
        return SYNC;
    }

    @Override
    public byte[] toBytes() {
        // No body: only the type and a length of 0.
        return new byte[0];
    }
}
