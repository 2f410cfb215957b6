package com.valtarex.protocol.session.message;

/**
 * Tells the server the client is ready for the session (no body).
 */
public class AckMessage extends Message {

    @Override
    public int getType() {
        return ACK;
    }

    @Override
    public byte[] toBytes() {
        // No body: on the wire the message is only its type and a length of 0.
        return new byte[0];
    }
}
