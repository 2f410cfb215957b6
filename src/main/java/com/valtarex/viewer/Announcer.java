package com.valtarex.viewer;

import com.valtarex.logging.TextLogger;

/**
 * Announces a viewer event on the log; an empty message announces nothing.
 */
public class Announcer {

    public void announce(String message) {
        // Null is skipped as well as empty.
        if (message != null && message.length() > 0) {
            TextLogger.getInstance().writeLine(message);
        }
    }
}
