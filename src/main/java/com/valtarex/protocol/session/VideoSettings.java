/*
 * Tracks a session's picture size and whether it is running, using the session events it is sent.
 * sessionStarted and connectionClosed switch running on and off, onMessage copies the size of each
 * coded picture, and propertyChange records the latest property name.
 */
package com.valtarex.protocol.session;

import com.valtarex.render.CodedImage;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;
import com.valtarex.video.buffer.event.SessionListener;

import java.beans.PropertyChangeEvent;

/**
 * The video format of a session as its pictures show it: size of the last coded picture,
 * and whether the session runs.
 */
public class VideoSettings implements SessionListener {

    protected int width;
    protected int height;
    protected boolean running;
    /**
     * Set by propertyChange to the latest event's property name, and null until the first event.
     */
    protected String lastProperty;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void sessionStarted(Session session) {
        running = true;
    }

    @Override
    public void connectionClosed(Session session) {
        running = false;
    }

    @Override
    public void onMessage(Session session, Message message) {
        // Other kinds of message leave the size as it was; width and height stay 0 until the first
        // CodedImage.
        if (message instanceof CodedImage) {
            width = ((CodedImage) message).getImageWidth();
            height = ((CodedImage) message).getImageHeight();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        lastProperty = evt.getPropertyName();
    }
}
