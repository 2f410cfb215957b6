package com.valtarex.protocol.session;

import com.valtarex.render.AbstractImageDecoder;
import com.valtarex.render.CodedImage;
import com.valtarex.video.buffer.CodedSource;
import com.valtarex.video.buffer.Connection;
import com.valtarex.video.buffer.FrameDecoder;
import com.valtarex.video.buffer.FrameSource;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Transport;

import java.util.LinkedList;

/**
 * The transport of a ClientSession: the coded pictures the session is sent wait in a queue until the pump
 * thread of its Connection decodes them, each with the session's decoder for its colour depth (Rgb16Decoder for
 * 16 bits per pixel, Rgb24Decoder for 24) into the session's frame source. Each frame is announced with
 * fireNewFrame before its first part and fireFrameComplete after its final part. Other messages are not kept.
 * Mode 1 (the default) decodes pictures as they come; mode 0 holds them until flush() or play().
 */
public class SessionTransport implements Transport, Connection.Reader, Connection.Handler, FrameDecoder.Feeder {

    protected ClientSession session;
    protected Connection connection;
    /**
     * Filled by send and drained by the pump thread, so every access holds its monitor. It holds
     * only CodedSource messages, which read casts to CodedImage.
     */
    protected final LinkedList queue = new LinkedList();
    protected int mode = 1;
    protected AbstractImageDecoder decoder;
    /** The part of the frame being decoded. */
    protected CodedImage image;
    /** What the last fill gave: the image being decoded, or null once its frame part has run out. */
    protected Message current;

    public SessionTransport(ClientSession session) {
        this.session = session;
        this.connection = new Connection(session, this);
        // Starts with the 16-bit decoder, so getUnitSize has a decoder before the first picture.
        this.decoder = session.getRgb16Decoder();
        // Both decoders take their data from this transport through fill and current.
        session.getRgb16Decoder().setFeeder(this);
        session.getRgb24Decoder().setFeeder(this);
    }

    @Override
    public void send(Message msg) {
        if (!(msg instanceof CodedSource)) {
            return;
        }
        synchronized (queue) {
            queue.addLast(msg);
            // Wakes a read waiting on an empty queue.
            queue.notifyAll();
        }
    }

    /** Begins decoding on the pump thread. */
    @Override
    public void start() {
        connection.start(mode != 0 ? Connection.RUNNING : Connection.IDLE);
    }

    /** Ends the pump thread; the pictures not yet decoded stay queued. */
    @Override
    public void stop() {
        connection.stop();
    }

    /** Decodes the pictures as they come. */
    @Override
    public void play() {
        setMode(1);
        start();
    }

    @Override
    public void close() {
        stop();
        synchronized (queue) {
            queue.clear();
        }
    }

    /** Asks for the pictures queued so far to be decoded, even while held. */
    @Override
    public void flush() {
        int count;
        synchronized (queue) {
            // The count is taken under the lock. Pictures queued after it wait for the next flush
            // or for running mode.
            count = queue.size();
        }
        connection.request(count);
    }

    /** Mode 0 holds the pictures (a frame begun is still finished), any other decodes them as they come. */
    @Override
    public void setMode(int mode) {
        this.mode = mode;
        connection.setState(mode != 0 ? Connection.RUNNING : Connection.IDLE);
        // Wakes a waiting read so it checks the new mode.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * Decodes the next queued picture; waits for one while decoding as they come or while a frame is unfinished.
     * Returns its pixels, 0 when none was there (or the pump is being stopped), -4 when it does not go on with the
     * unfinished frame (it stays queued), -1 when it has no data.
     */
    @Override
    public int read() throws java.io.IOException {
        // A frame whose last part was not final is still open, so its next part is waited for even
        // while held.
        boolean continuing = connection.getPendingReads() > 0;
        CodedImage next;
        synchronized (queue) {
            while (queue.isEmpty()) {
                // Waits only while running or while a frame is open; a held transport with no open
                // frame returns at once.
                if (!continuing && !connection.isRunning()) {
                    return 0;
                }
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    // the pump is being stopped
                    return 0;
                }
            }
            next = (CodedImage) queue.removeFirst();
            // A part with another colour depth or size cannot continue the open frame; it goes
            // back to the front of the queue.
            if (continuing && (selectDecoder(next) != decoder || !sameSize(next, image))) {
                queue.addFirst(next);
                return -4;
            }
        }
        if (next.getData() == null) {
            return -1;
        }
        FrameSource source = session.getSource();
        decoder = selectDecoder(next);
        image = next;
        current = next;
        // A new frame is started fresh; a further part continues the frame already decoded.
        decoder.init(next, !continuing, false);
        if (!continuing) {
            source.fireNewFrame();
        }
        int count = 0;
        // Runs until fill sets current to null. fill may chain further queued parts of the same
        // frame, so one read can decode several parts.
        do {
            count += decoder.decodeOp();
        } while (current != null);
        // image is the last part decoded, which may be one that fill took.
        if (image.isFinal()) {
            connection.setPendingReads(0);
            source.fireFrameComplete();
        } else {
            // Marks the frame as open, so the next read waits for its next part.
            connection.setPendingReads(1);
        }
        return count;
    }

    /** The frame part being decoded has run out: its next part is taken if it is already queued. */
    @Override
    public void fill() {
        // current is set to null first, so the decode loop ends unless a next part is taken below.
        current = null;
        // After the final part, no later picture is joined to this frame.
        if (image.isFinal()) {
            return;
        }
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            CodedImage next = (CodedImage) queue.getFirst();
            // A part of another depth or size is left queued for the next read, which returns -4
            // for it.
            if (selectDecoder(next) != decoder || !sameSize(next, image)) {
                return;
            }
            queue.removeFirst();
            image = next;
            current = next;
        }
        // init runs outside the lock, so send is not held up by decoding.
        decoder.init(image, false, false);
    }

    @Override
    public Message current() {
        return current;
    }

    @Override
    public int getUnitSize() {
        // The unit size follows the decoder of the last picture read.
        return decoder.getBytesPerPixel();
    }

    @Override
    public Connection.Handler getHandler() {
        return this;
    }

    /** The asked-for pictures are decoded: the frame listeners are told of the region they changed. */
    @Override
    public void finish() {
        session.getSource().fireRegionUpdated();
    }

    protected AbstractImageDecoder selectDecoder(CodedImage next) {
        // Above 16 bits per pixel (for example 24 or 32) uses the 24-bit decoder; 16 and below
        // uses the 16-bit one.
        return next.getBitsPerPixel() > 16 ? session.getRgb24Decoder() : session.getRgb16Decoder();
    }

    private static boolean sameSize(CodedImage a, CodedImage b) {
        return a.getImageWidth() == b.getImageWidth() && a.getImageHeight() == b.getImageHeight();
    }
}
