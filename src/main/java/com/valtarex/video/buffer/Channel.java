package com.valtarex.video.buffer;

/**
 * A channel of a session, as kept in its list of channels.
 */
public interface Channel {
}
