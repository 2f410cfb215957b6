/*
 * Counts the frames a frame source completes and, after each one, calls flushQueue on the
 * ClientSession it currently holds. setSource attaches it as a frame listener to one source at a
 * time. The session callbacks keep the session reference: sessionStarted sets it, a message or
 * property change from a ClientSession fills it only when none is held, and connectionClosed
 * clears it. Frames are counted even while no session is held, but nothing is flushed then.
 */
package com.valtarex.protocol.render;

import com.valtarex.protocol.session.ClientSession;
import com.valtarex.video.buffer.FrameListener;
import com.valtarex.video.buffer.FrameSource;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;
import com.valtarex.video.buffer.event.SessionListener;

import java.beans.PropertyChangeEvent;

/**
 * Counts the frames a session's frame source completes and acknowledges each to the
 * server (ClientSession.flushQueue) while the session runs.
 */
public class DisplayStats implements SessionListener, FrameListener {

    protected FrameSource source;
    protected ClientSession session;
    protected int frames;
    protected int sizeChanges;

    /**
     * Detaching from the previous source first means only one source's frames are counted; a null
     * source throws when the listener is added.
     */
    public void setSource(FrameSource source) {
        if (this.source != null) {
            this.source.removeFrameListener(this);
        }
        this.source = source;
        source.addFrameListener(this);
    }

    public int getFrameCount() {
        return frames;
    }

    @Override
    public void sessionStarted(Session session) {
        if (session instanceof ClientSession) {
            this.session = (ClientSession) session;
        }
    }

    @Override
    public void connectionClosed(Session session) {
        this.session = null;
    }

    @Override
    public void onMessage(Session session, Message message) {
        // This only fills a missing reference, so a message never replaces the session that
        // sessionStarted set.
        if (this.session == null && session instanceof ClientSession) {
            this.session = (ClientSession) session;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof ClientSession && this.session == null) {
            this.session = (ClientSession) evt.getSource();
        }
    }

    @Override
    public void videoSizeChanged(int width, int height) {
        sizeChanges++;
    }

    @Override
    public void newFrameAction() {
    }

    @Override
    public void videoRegionUpdated(int left, int top, int right, int bottom) {
    }

    @Override
    public void frameCompleteAction() {
        frames++;
        // The field is read once into a local, so a connectionClosed between the check and the
        // call cannot turn the call into a null call.
        ClientSession current = session;
        if (current != null) {
            current.flushQueue();
        }
    }
}
