package com.valtarex.video.buffer;

/**
 * A message the server sent to a session, handed to its transport and listeners.
 */
public interface Message {
}
