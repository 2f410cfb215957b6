/*
 * Checks that ClientSession holds the coded images sent to it and decodes them only once its
 * transport starts, reporting to a frame listener on its source. At each frame completion the
 * listener records pixels 0 and 2. The test polls the events in order, allowing up to 5 s for
 * each.
 */
package com.valtarex.protocol.session;

import static org.junit.Assert.assertEquals;

import com.valtarex.render.CodedImage;
import com.valtarex.video.buffer.FrameListener;
import com.valtarex.video.buffer.FrameSource;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SessionTransportTest {

    @Test
    public void decodesTheImagesSentToTheSessionOnceStarted() throws Exception {
        // The session is built with a null argument; everything it decodes comes from the images
        // sent to it.
        ClientSession session = new ClientSession(null);
        final FrameSource source = session.getSource();
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        source.addFrameListener(new FrameListener() {
            public void videoSizeChanged(int width, int height) {
                events.add("size " + width + "x" + height);
            }

            public void newFrameAction() {
                events.add("new");
            }

            public void videoRegionUpdated(int left, int top, int right, int bottom) {
            }

            public void frameCompleteAction() {
                events.add("complete " + Integer.toHexString(source.getPixel(0)) + " "
                        + Integer.toHexString(source.getPixel(2)));
            }
        });
        // a 24-bit frame in two parts (literal, then a run of 2), then a 16-bit frame: one literal, rest kept
        session.send(new CodedImage(3, 1, 24, new byte[] { (byte) 0x89, 0x1A, 0x2B, 0 }, 3, false));
        session.send(new CodedImage(3, 1, 24, new byte[] { 0x22 }, 1, true));
        session.send(new CodedImage(3, 1, 16, new byte[] { (byte) 0xFC, 0x00 }, 2, true));
        // A 100 ms pause gives any early decoding time to show; no events means nothing is decoded
        // before start.
        Thread.sleep(100);
        assertEquals(0, events.size());
        session.getTransport().start();
        try {
            assertEquals("size 3x1", events.poll(5, TimeUnit.SECONDS));
            assertEquals("new", events.poll(5, TimeUnit.SECONDS));
            // The first frame's literal colour and its run fill all three pixels, so pixels 0 and
            // 2 are the same.
            assertEquals("complete ff123456 ff123456", events.poll(5, TimeUnit.SECONDS));
            assertEquals("new", events.poll(5, TimeUnit.SECONDS));
            // The 16-bit frame sets only pixel 0, and pixel 2 keeps the colour from the first
            // frame.
            assertEquals("complete fff80000 ff123456", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Closes the transport even when a poll assertion fails.
            session.getTransport().close();
        }
    }
}
