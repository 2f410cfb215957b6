package com.valtarex.protocol.session;

/**
 * Serves the session's second connection: reads what the server sends on it, as the
 * Receiver does on the first.
 */
public class Sender extends Receiver {

    public Sender(ClientSession session) {
        // Reads bufferedIn, with the same message handling as the Receiver.
        super(session, session.bufferedIn);
    }
}
