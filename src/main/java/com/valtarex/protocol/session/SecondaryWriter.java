package com.valtarex.protocol.session;

import com.valtarex.protocol.buffer.io.MessageWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Writes a session's messages to its second connection: when writing fails that
 * connection is closed.
 */
public class SecondaryWriter extends MessageWriter {

    public SecondaryWriter(ClientSession session, Object lock, DataOutputStream out) {
        super(session, lock, out);
    }

    @Override
    protected void failed(IOException e) {
        session.logInfo(String.valueOf(e.getMessage()));
        // Later messages are no longer written to this connection.
        out = null;
        // Only connectSocket is closed; the first connection and the session go on.
        Socket socket = session.connectSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
