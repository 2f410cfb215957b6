package com.valtarex.protocol.session;

/**
 * Told of the events a session reports (status codes the server sent, with their severity).
 */
public interface SessionEventListener {
    /**
     * StatusHandlerImpl reports every non-zero status code with severity 2.
     */
    public void onEvent(int code, int severity, String message);
}
