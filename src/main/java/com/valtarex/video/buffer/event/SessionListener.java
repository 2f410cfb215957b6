/*
 * Session events plus PropertyChangeListener property changes; the buffer FrameDecoder restarts
 * its frame on sessionStarted and connectionClosed.
 */
package com.valtarex.video.buffer.event;

import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;

import java.beans.PropertyChangeListener;

public interface SessionListener extends PropertyChangeListener {
    public void sessionStarted(Session session);
    public void connectionClosed(Session session);
    public void onMessage(Session session, Message message);
}
