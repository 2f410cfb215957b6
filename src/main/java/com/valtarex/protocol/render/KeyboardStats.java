package com.valtarex.protocol.render;

import com.valtarex.video.buffer.CodedSource;
import com.valtarex.video.buffer.FrameSource;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;
import com.valtarex.video.buffer.event.SessionListener;

import java.beans.PropertyChangeEvent;

/**
 * Counts what a session receives: messages, coded pictures and their bytes, and gives
 * the pixels of the frame source per coded byte.
 */
public class KeyboardStats implements SessionListener {

    protected FrameSource source;
    protected int messages;
    protected int images;
    protected long codedBytes;
    protected int changes;

    public void setSource(FrameSource source) {
        this.source = source;
    }

    public int getMessageCount() {
        return messages;
    }

    /** Pixels decoded per coded byte, over all pictures so far (0 before the first). */
    public double getCompressionRatio() {
        if (codedBytes == 0 || source == null) {
            return 0;
        }
        // Cast to double first so that width, height and pictures cannot overflow int. The current
        // size counts for every picture: 1920x1080, 10 pictures and 2,073,600 coded bytes give 10.
        return (double) source.getWidth() * source.getHeight() * images / codedBytes;
    }

    @Override
    public void sessionStarted(Session session) {
        // A new session restarts these counts; changes resets on close instead.
        messages = 0;
        images = 0;
        codedBytes = 0;
    }

    @Override
    public void connectionClosed(Session session) {
        changes = 0;
    }

    @Override
    public void onMessage(Session session, Message message) {
        messages++;
        if (message instanceof CodedSource) {
            images++;
            byte[] data = ((CodedSource) message).getData();
            // A picture with no data counts as a picture of 0 bytes.
            codedBytes += data == null ? 0 : data.length;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        changes++;
    }
}
