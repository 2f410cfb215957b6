package com.valtarex.video.buffer;

import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;
import com.valtarex.video.buffer.debug.Settings;
import com.valtarex.video.buffer.event.SessionListener;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

/**
 * The base of the frame decoders: it holds the coded data being read, the frame buffer the pixels go to and the
 * feeder that hands over the coded pictures. A decoder listens to its frame buffer and to its session.
 */
public abstract class FrameDecoder implements FrameListener, SessionListener {

    /**
     * Hands coded pictures to a decoder: fill() fetches the next part of the picture being decoded (the decoder
     * is given it through init), current() is what the last fill gave, or null once nothing more is there.
     */
    public interface Feeder {
        public void fill();

        public Message current();
    }

    protected IntFrameBuffer frameBuffer;
    protected byte[] data;
    protected int dataPos;
    protected Feeder feeder;
    /** Pixels decoded since the decoder was made. */
    protected int pixelCount;
    /** Pixels decoded in the current frame. */
    protected int outCount;
    protected int opCount;
    protected long bytesRead;
    /** The next operation starts over at the first pixel of the frame. */
    protected boolean restartPending;
    /**
     * Read once when the decoder is made; changing the static later leaves existing decoders as
     * they are.
     */
    protected boolean debug = Settings.debugEnabled;
    protected String debugMessage;
    /**
     * A shared logger instance; frameCompleteAction writes to it only when debug is on.
     */
    protected AppLogger logger = TextLogger.getInstance();

    public void setSource(FrameSource source) {
        attach(source);
    }

    public abstract void attach(FrameSource source);

    public void setFeeder(Feeder feeder) {
        this.feeder = feeder;
    }

    /** Starts the frame over: the next pixel decoded is the first of the frame buffer. */
    public void reset() {
        this.outCount = 0;
        // A decoder not yet attached has no frame buffer, so only the count is reset then.
        if (this.frameBuffer != null) {
            this.frameBuffer.setPosition(0);
        }
    }

    /** Decodes one operation of the coded data; returns the pixels it gave, or -1 when a picture has no data. */
    public abstract int decodeOp() throws IOException;

    public abstract int getBytesPerPixel();

    @Override
    public void videoSizeChanged(int width, int height) {
        // a picture of another size is decoded from its first pixel
        this.restartPending = true;
    }

    @Override
    public void newFrameAction() {
        // Only the count restarts here; the buffer position is left to reset or the restart flag.
        this.outCount = 0;
    }

    @Override
    public void videoRegionUpdated(int left, int top, int right, int bottom) {
        // the decoder is what marks regions; it has nothing to do with them
    }

    @Override
    public void frameCompleteAction() {
        // outCount still holds the pixels of the frame just completed, until newFrameAction zeroes
        // it.
        if (this.debug && this.logger != null) {
            this.logger.debug(getClass().getName(), this.outCount + " " + this.debugMessage);
        }
    }

    @Override
    public void sessionStarted(Session session) {
        // a new session's first picture starts at the first pixel
        this.restartPending = true;
    }

    @Override
    public void connectionClosed(Session session) {
        // After a close, decoding resumes at the first pixel, as it does for a new session.
        this.restartPending = true;
    }

    @Override
    public void onMessage(Session session, Message message) {
        // coded pictures reach the decoder through its feeder, not through the session's messages
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // no session property changes how a picture is decoded
    }
}
