package com.valtarex.protocol.session;

import com.valtarex.protocol.buffer.io.MessageWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Writes a session's messages to its connection: when writing fails the connection is
 * lost, and closing it ends the session through the Receiver.
 */
public class SocketWriter extends MessageWriter {

    public SocketWriter(ClientSession session, Object lock, DataOutputStream out) {
        super(session, lock, out);
    }

    @Override
    protected void failed(IOException e) {
        session.logInfo(String.valueOf(e.getMessage()));
        // Later messages are no longer written to the socket.
        out = null;
        // Closing the socket makes the Receiver's read fail, and the Receiver then ends the
        // session.
        Socket socket = session.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
