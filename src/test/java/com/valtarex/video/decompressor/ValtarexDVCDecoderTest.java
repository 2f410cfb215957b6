/*
 * Checks ValtarexDVCDecoder against small hand-coded frame updates: the decoded pixels, the
 * changed rectangle of each frame, the order of listener events, delivery to a second listener in
 * debug mode, and decode errors for updates that are too short or claim more bytes than their
 * array holds. Recorder is both listener and video controller. At each frame end it asks the
 * decoder for the changed rectangle and queues it, so the test thread can wait for frames with a
 * timeout.
 */
package com.valtarex.video.decompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;
import com.valtarex.video.buffer.debug.Settings;

import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ValtarexDVCDecoderTest {

    /** Records the listener's events and the rectangle triggerImageProducerUpdate gives at each frame's end. */
    static class Recorder implements DecoderListener, VideoController {
        final ValtarexDVCDecoder decoder;
        final List<String> events = new ArrayList<String>();
        /**
         * Blocking, so a test can poll with a five-second timeout for the next completed frame
         * instead of racing the decoder.
         */
        final LinkedBlockingQueue<Object> frames = new LinkedBlockingQueue<Object>();

        Recorder(ValtarexDVCDecoder decoder) {
            this.decoder = decoder;
        }

        public void videoSizeChanged(int width, int height) {
            events.add("size " + width + "x" + height);
        }

        public void newFrameAction() {
            events.add("new");
        }

        public void frameCompleteAction() {
            events.add("complete");
            Rectangle r = decoder.triggerImageProducerUpdate();
            // LinkedBlockingQueue rejects null elements, so a frame with no changed rectangle is
            // queued as the string "none".
            frames.add(r == null ? "none" : r);
        }

        public void notifyError(int errorId, String message, Object data) {
        }

        public void ledStatusChanged(short ledStatus) {
        }

        public void sessionStatus(int status) {
        }

        public void decodeError(int errorId, String message) {
            events.add("error " + errorId + " " + message);
        }

        public void decodeError(int errorId, String message, Throwable cause) {
            events.add("error " + errorId + " " + message + " " + cause);
        }
    }

    /** A frame update: 12-byte header (width, height, then fields update() reads but does not use), coded picture. */
    static byte[] update(int width, int height, int... codes) {
        // Width and height are written big-endian in 16 bits, so width 4 gives bytes 0 and 4.
        // Codes follow from byte 12, each cast to a byte, so 0xFC keeps its bit pattern.
        byte[] data = new byte[12 + codes.length];
        data[0] = (byte) (width >> 8);
        data[1] = (byte) width;
        data[2] = (byte) (height >> 8);
        data[3] = (byte) height;
        data[9] = 1;
        data[10] = (byte) 0x80;
        for (int i = 0; i < codes.length; i++) {
            data[12 + i] = (byte) codes[i];
        }
        return data;
    }

    @Test
    public void decodesUpdatesIntoThePicture() throws Exception {
        ValtarexDVCDecoder decoder = new ValtarexDVCDecoder();
        Recorder recorder = new Recorder(decoder);
        decoder.setVideoController(recorder);
        decoder.addDecoderListener(recorder);
        decoder.startDecoder();
        try {
            // 4x2: red, green, run of 2 green, copy 4 from above
            byte[] first = update(4, 2, 0xFC, 0x00, 0x83, 0xE0, 0x22, 0x44);
            decoder.update(first.length, first);
            // In the coding ConsoleServer.encode writes, 0xFC 0x00 is a literal with 15-bit value
            // 0x7C00. That is red 31, which comes back as 0xF8 in the red byte, and 0x83 0xE0
            // gives green the same way. 0x22 is op 001 with count 2, and 0x44 is op 010 copying 4
            // pixels from the row above. Every pixel is new, so the rectangle is the whole 4x2.
            assertEquals(new Rectangle(0, 0, 4, 2), recorder.frames.poll(5, TimeUnit.SECONDS));
            assertEquals(4, decoder.getVideoWidth());
            assertEquals(2, decoder.getVideoHeight());
            // the same size: copy previous 5, one blue pixel at (1, 1), copy previous 2; sent in a larger array
            byte[] second = update(4, 2, 0x05, 0x80, 0x1F, 0x02, 0, 0, 0);
            // The test expects bytesAvailable, not the array length, to bound the decode. The
            // three trailing zero bytes lie past it.
            decoder.update(second.length - 3, second);
            // Keep 5 covers pixels 0..4, and the blue literal (0x80 0x1F) lands on pixel 5, which
            // is (1, 1) in a row of 4. Keep 2 then ends the frame, so only that pixel changed,
            // hence a 1x1 rectangle.
            assertEquals(new Rectangle(1, 1, 1, 1), recorder.frames.poll(5, TimeUnit.SECONDS));

            int[] pixels = new int[8];
            // grabPixels waits up to 5000 ms and gives true only when all 8 pixels arrived; the
            // array is row-major with scan width 4.
            assertTrue(new PixelGrabber(decoder.getImageProducer(), 0, 0, 4, 2, pixels, 0, 4).grabPixels(5000));
            int r = 0xFFF80000, g = 0xFF00F800, b = 0xFF0000F8;
            assertArrayEquals(new int[] { r, g, g, g, r, b, g, g }, pixels);
            // videoSizeChanged is expected once, because the second update has the same 4x2 size.
            assertEquals("[size 4x2, new, complete, new, complete]", recorder.events.toString());
        } finally {
            decoder.stopDecoder();
        }
    }

    @Test
    public void inDebugModeEveryListenerIsHeard() throws Exception {
        // Static flag shared by all decoders; the finally below resets it so later tests run
        // without debug.
        Settings.debugEnabled = true;
        try {
            ValtarexDVCDecoder decoder = new ValtarexDVCDecoder();
            Recorder first = new Recorder(decoder);
            Recorder second = new Recorder(decoder);
            decoder.setVideoController(first);
            decoder.addDecoderListener(first);
            decoder.addDecoderListener(second);
            // Kept in a variable so isPropertyChangeListener is asked about the very instance that
            // was added; the listener added on the next line is a separate one.
            PropertyChangeListener none = event -> { };
            decoder.addPropertyChangeListener(event -> { });
            decoder.addPropertyChangeListener(none);
            assertTrue(decoder.isPropertyChangeListener(none));
            decoder.startDecoder();
            try {
                byte[] frame = update(2, 1, 0xFC, 0x00, 0x80, 0x1F);
                decoder.update(frame.length, frame);
                // second is added as a listener only, not as controller, yet must also get the
                // frame events.
                assertNotNull(second.frames.poll(5, TimeUnit.SECONDS));
                assertEquals("[size 2x1, new, complete]", second.events.toString());
                assertTrue(Settings.debugEnabled);
            } finally {
                decoder.stopDecoder();
            }
        } finally {
            Settings.debugEnabled = false;
            // Static counter on DecoderThread, set back to zero along with the flag so this test
            // leaves no state behind.
            DecoderThread.counter = 0;
        }
    }

    @Test
    public void updateOfTwelveBytesOrPastItsArrayIsADecodeError() {
        ValtarexDVCDecoder decoder = new ValtarexDVCDecoder();
        Recorder recorder = new Recorder(decoder);
        decoder.setVideoController(recorder);
        decoder.addDecoderListener(recorder);
        // No startDecoder here, so the errors are expected straight from update. Twelve bytes hold
        // only the header and no picture.
        decoder.update(12, update(4, 2));
        // Claims 14 bytes while the array holds only 13.
        decoder.update(14, update(4, 2, 0xFC));
        // The message is the claimed length, and the format without a cause shows that the
        // two-argument decodeError is the one expected.
        assertEquals("[error 1 12, error 1 14]", recorder.events.toString());
        // A rejected update must not set the video size.
        assertEquals(0, decoder.getVideoWidth());
    }
}
