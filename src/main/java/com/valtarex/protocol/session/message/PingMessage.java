package com.valtarex.protocol.session.message;

import java.nio.ByteBuffer;

/**
 * A keep-alive with a sequence number; the server answers it with the same number.
 */
public class PingMessage extends Message {

    protected final int sequence;

    public PingMessage(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public int getType() {
        return PING;
    }

    @Override
    public byte[] toBytes() {
        // Four bytes, big-endian. The Receiver reads the int in the server's answer and does
        // nothing with it.
        return ByteBuffer.allocate(4).putInt(sequence).array();
    }
}
