package com.valtarex.protocol.session.message;

import java.nio.ByteBuffer;

/**
 * The first message on a session's second connection: it names the session it belongs to
 * (body: session id and session flags, big-endian ints).
 */
public class ConnectRequest extends Message {

    protected int sessionId;
    protected int sessionFlags;

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionFlags(int sessionFlags) {
        this.sessionFlags = sessionFlags;
    }

    @Override
    public int getType() {
        return CONNECT_REQUEST;
    }

    @Override
    public byte[] toBytes() {
        // Eight bytes: the id, then the flags. Values never set are sent as 0.
        return ByteBuffer.allocate(8).putInt(sessionId).putInt(sessionFlags).array();
    }
}
