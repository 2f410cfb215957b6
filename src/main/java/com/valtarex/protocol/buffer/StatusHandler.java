package com.valtarex.protocol.buffer;

/**
 * Takes the status reports the server sends to a session.
 */
public interface StatusHandler {
}
