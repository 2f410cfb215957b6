package com.valtarex.protocol.session;

import com.valtarex.protocol.buffer.io.MessageWriter;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a session's messages to a plain stream (a recorded session's output):
 * once the stream fails, nothing more is written.
 */
public class StreamWriter extends MessageWriter {

    public StreamWriter(ClientSession session, Object lock, DataOutputStream out) {
        super(session, lock, out);
    }

    @Override
    protected void failed(IOException e) {
        session.logException("", String.valueOf(e.getMessage()), e);
        // Later messages are dropped. The failure is logged as an exception, not as info.
        out = null;
    }
}
