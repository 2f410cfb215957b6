package com.valtarex.video.render;

import com.valtarex.render.AbstractImageDecoder;
import com.valtarex.render.CodedImage;
import com.valtarex.render.Rgb16Decoder;
import com.valtarex.render.Rgb24Decoder;
import com.valtarex.video.buffer.IntFrameBuffer;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.RegionFrameBuffer;
import com.valtarex.video.buffer.StreamProcessor;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Decodes the frame updates handed to decode() into a display, one per processNext(). An update is a 12-byte
 * header (width and height as big-endian shorts, then fields the caller reads) and the coded picture from byte 12:
 * one whole frame from its first pixel, decoded by the codec of render/AbstractImageDecoder into a frame buffer
 * of the picture's size, whose changed region is then copied into the display.
 */
public class FrameDecoder implements StreamProcessor, com.valtarex.video.buffer.FrameDecoder.Feeder {

    public static final int HEADER_SIZE = 12;

    protected RegionFrameBuffer display;
    protected IntFrameBuffer frame = new IntFrameBuffer();
    protected AbstractImageDecoder decoder;
    protected int mode;
    protected LinkedList updates = new LinkedList();
    protected Message current;

    public FrameDecoder(RegionFrameBuffer display) {
        this.display = display;
    }

    /** The colour depth of the updates in bytes per pixel: 2 (Rgb16Decoder) or 3 (Rgb24Decoder). */
    public void setMode(int mode) {
        this.mode = mode;
        // Any mode but 3 picks the 16-bit decoder.
        this.decoder = mode == 3 ? new Rgb24Decoder() : new Rgb16Decoder();
        this.decoder.setSource(frame);
        this.decoder.setFeeder(this);
    }

    /** Queues the update data[off..off+len) for decoding. */
    public void decode(byte[] data, int off, int len) {
        // Big-endian, so bytes 0x03 0x20 give 800. Bytes 4 to 11 are skipped here.
        int width = (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
        int height = (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
        // setMode must come first, and len must be at least HEADER_SIZE. The copy lets the caller
        // reuse data.
        byte[] picture = new byte[len - HEADER_SIZE];
        System.arraycopy(data, off + HEADER_SIZE, picture, 0, picture.length);
        synchronized (updates) {
            // 2 bytes per pixel gives 16 bits; 3 gives 24.
            updates.addLast(new CodedImage(width, height, decoder.getBytesPerPixel() * 8, picture, picture.length, true));
            updates.notifyAll();
        }
    }

    /** Waits for the next update and decodes it; true once the thread running it has been interrupted. */
    @Override
    public boolean processNext() throws IOException {
        CodedImage image;
        synchronized (updates) {
            try {
                // A loop, because wait can return with nothing queued.
                while (updates.isEmpty()) {
                    updates.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends processing, and nothing is taken off the queue.
                return true;
            }
            image = (CodedImage) updates.removeFirst();
        }
        // Decoding runs outside the lock, so decode() can queue updates meanwhile.
        decoder.init(image, true, false);
        display.newFrame();
        frame.fireNewFrame();
        // fill() clears current, so the loop runs until the decoder asks for the next part.
        current = image;
        do {
            decoder.decodeOp();
        } while (current != null);
        frame.fireFrameComplete();
        display.copyRegion((int[]) frame.getPixelData(), frame.getWidth(), frame.getHeight(), frame.getDirtyRegion());
        // Told after the copy, so the display's listener sees this frame's pixels.
        display.frameComplete();
        return false;
    }

    /** An update is one whole picture: once it is read there is nothing more for it. */
    @Override
    public void fill() {
        current = null;
    }

    @Override
    public Message current() {
        return current;
    }
}
