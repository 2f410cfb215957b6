package com.valtarex.protocol.buffer;

/**
 * Takes the status reports the server sends to a session.
 */
public interface StatusHandler {
    /** A status the server reported: 0 accepted, any other code refused or failed. */
    public void handleStatus(int code, String text);
}
