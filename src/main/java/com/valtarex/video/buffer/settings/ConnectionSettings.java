package com.valtarex.video.buffer.settings;

/**
 * Settings of a session's connection, closed with it.
 */
public interface ConnectionSettings {
    /**
     * Called when the session's connection closes.
     */
    public void close();
}
