/*
 * Drives AVSPComponent over a loopback socket against ConsoleServer. Each test starts the server
 * with a series of pictures, a colour depth, an LED value, an optional credential and an optional
 * record file. It then connects a component and checks three things: decoder events, the lines the
 * server reports, and the pixels of the component's image producer. Events turns each
 * DecoderListener callback into a text line on a queue, so a test can wait for named events in
 * order. tearDown closes whichever component and server the test left in the fields.
 */
package com.valtarex.ibm.amm;

import com.ibm.asm.remotekvm.DecoderListener;
import console.ConsoleServer;
import org.junit.After;
import org.junit.Test;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The remote-console jobs of AVSPComponent, against the console stand-in on loopback. */
public class AVSPComponentTest {

    /**
     * Set by start and connect; a field stays null if the test never created that object, which is
     * why tearDown checks for null.
     */
    ConsoleServer server;
    AVSPComponent component;

    /** Decoder events as lines: "size WxH", "new", "complete", "led N", "status N", "error N TEXT". */
    static class Events implements DecoderListener {
        /**
         * A blocking queue, so the test thread can wait with a timeout for lines that the
         * callbacks add.
         */
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        public void videoSizeChanged(int width, int height) { lines.add("size " + width + "x" + height); }
        public void newFrameAction() { lines.add("new"); }
        public void frameCompleteAction() { lines.add("complete"); }
        public void notifyError(int errorId, String message, Object data) { lines.add("error " + errorId + " " + message); }
        public void ledStatusChanged(short ledStatus) { lines.add("led " + ledStatus); }
        public void sessionStatus(int status) { lines.add("status " + status); }

        /** Waits for the line, skipping others; fails after 5 s. */
        void await(String line) throws InterruptedException {
            // The deadline is fixed once, so the whole call waits at most 5 s in total, not 5 s
            // per skipped line. Skipped lines are consumed, so a later await cannot match them,
            // and awaits must follow the order in which events arrive.
            long end = System.currentTimeMillis() + 5000;
            String next;
            while ((next = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (next.equals(line)) {
                    return;
                }
            }
            // Reached when poll times out and returns null.
            fail("no event " + line);
        }
    }

    /**
     * The left half of each row is solid, and the right half alternates between two colours on (x
     * + y) % 3. Row 3 is a red ramp, for example x = 10 gives 50 << 16 | 0x33 = 0x320033. About
     * one other pixel in nine is random. The fixed seed makes two calls with the same arguments
     * give identical pictures.
     */
    static BufferedImage picture(int w, int h, long seed) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = x < w / 2 ? 0x2040C0 : (x + y) % 3 == 0 ? 0xF0F0F0 : 0x108010;
                image.setRGB(x, y, y == 3 ? x * 5 << 16 | 0x33 : random.nextInt(9) == 0 ? random.nextInt() : rgb);
            }
        }
        return image;
    }

    /**
     * Port 0 lets the system pick a free port; connect reads it back through getPort.
     */
    ConsoleServer start(BufferedImage[] pictures, int bpp, int led, String token, File record) throws IOException {
        server = new ConsoleServer(pictures, bpp, led, token, record);
        server.start(0);
        return server;
    }

    /**
     * The listener is registered before the socket is handed over, so it is in place from the
     * start of the session.
     */
    AVSPComponent connect(Events events, String token) {
        component = new AVSPComponent();
        component.addDecoderListener(events);
        try {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            // A null token uses the one-argument handover; otherwise the credential is passed as
            // well.
            if (token == null) {
                component.IBM_handover_socketobj_to_vendor(socket);
            } else {
                component.IBM_handover_socketobj_to_vendor(socket, token);
            }
        } catch (IOException e) {
            // Turned into an AssertionError so callers need no IOException handling and the test
            // fails at once.
            throw new AssertionError(e);
        }
        component.startDecoder();
        return component;
    }

    /** The picture of the component's image producer equals the picture to the codec's precision. */
    static void assertShows(AVSPComponent c, BufferedImage expected, int mask) throws InterruptedException {
        // Each expected pixel is masked before the comparison. 0xF8F8F8 keeps the top five bits of
        // each channel, so 0x2040C7 compares as 0x2040C0. 0xFFFFFE drops only the lowest blue bit.
        // The grabbed pixel is masked with 0xFFFFFF to drop alpha.
        int w = expected.getWidth();
        int h = expected.getHeight();
        assertEquals(w, c.getVideoWidth());
        assertEquals(h, c.getVideoHeight());
        int[] pixels = new int[w * h];
        // grabPixels waits up to 5000 ms and returns false if not every pixel arrived. Pixel i is
        // (i % w, i / w), so with w = 48, i = 100 is (4, 2).
        assertTrue(new PixelGrabber(c.getImageProducer(), 0, 0, w, h, pixels, 0, w).grabPixels(5000));
        for (int i = 0; i < w * h; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected.getRGB(i % w, i / w) & mask), Integer.toHexString(pixels[i] & 0xFFFFFF));
        }
    }

    @After
    public void tearDown() throws IOException {
        if (component != null) {
            component.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void viewShowsTheServersScreenAndItsChanges() throws Exception {
        BufferedImage first = picture(48, 32, 1);
        // Same seed as first, so the two pictures differ only in the 5x4 block at x 20..24, y
        // 10..13. For example, (20, 10) becomes 0xFF0000 + 200 = 0xFF00C8.
        BufferedImage second = picture(48, 32, 1);
        for (int y = 10; y < 14; y++) {
            for (int x = 20; x < 25; x++) {
                second.setRGB(x, y, 0xFF0000 + x * y);
            }
        }
        // Two pictures at 16 bits per pixel, no LED value, no credential and no recording.
        start(new BufferedImage[]{first, second}, 16, -1, null, null);
        Events events = new Events();
        connect(events, null);
        events.await("size 48x32");
        events.await("new");
        events.await("complete");
        // The first frame completes, the server reports its ack line, and only then does the
        // second, changed picture complete.
        assertEquals("ack 1", server.awaitLine("ack", 5000));
        events.await("complete");
        assertShows(component, second, 0xF8F8F8);
        // The changed rectangle must cover the 5x4 block and be shorter than the full 32 rows, so
        // only the change is reported. A second call has nothing new and returns null.
        Rectangle changed = component.triggerImageProducerUpdate();
        assertTrue(changed.toString(), changed.contains(new Rectangle(20, 10, 5, 4)) && changed.height < 32);
        assertNull(component.triggerImageProducerUpdate());
    }

    @Test
    public void keysReachTheServerAndAReleaseWithoutPressIsNotSent() throws Exception {
        start(new BufferedImage[]{picture(8, 8, 2)}, 16, -1, null, null);
        connect(new Events(), null);
        component.sendKeyPress(65);
        component.sendKeyRelease(65);
        // A release of 66 with no press of 66 is not sent, so the third key line the server sees
        // is the press of 67.
        component.sendKeyRelease(66);
        component.sendKeyPress(67);
        assertEquals("key press 65", server.awaitLine("key", 5000));
        assertEquals("key release 65", server.awaitLine("key", 5000));
        assertEquals("key press 67", server.awaitLine("key", 5000));
    }

    @Test
    public void mouseIsRelativeOrAbsoluteAsTheModeSays() throws Exception {
        start(new BufferedImage[]{picture(8, 8, 3)}, 16, -1, null, null);
        connect(new Events(), null);
        component.sendMouseLocation(10, 10);
        component.sendMouseLocation(15, 12);
        component.sendButtonPress(15, 12, 1, false, false, false);
        component.m_relativeMouseMode = false;
        component.sendMouseLocation(100, 50);
        component.sendButtonRelease(100, 50, 1, false, false, false);
        // In relative mode the first location gives +0,+0, and the second gives the difference
        // (15-10, 12-10) = +5,+2. The press carries buttons=1, which is still held for the
        // absolute move after m_relativeMouseMode is cleared. The release then reports 0.
        assertEquals("pointer relative +0,+0 buttons=0", server.awaitLine("pointer", 5000));
        assertEquals("pointer relative +5,+2 buttons=0", server.awaitLine("pointer", 5000));
        assertEquals("button relative +0,+0 buttons=1", server.awaitLine("button", 5000));
        assertEquals("pointer absolute 100,50 buttons=1", server.awaitLine("pointer", 5000));
        assertEquals("button absolute 100,50 buttons=0", server.awaitLine("button", 5000));
    }

    @Test
    public void bandwidthSendsTheModeItsTablesPick() throws Exception {
        try {
            // With no session the call is expected to throw IOException; reaching fail means it
            // did not.
            new AVSPComponent().ibmc_setVideoBandWidth(50);
            fail("no session, no exception");
        } catch (IOException expected) {
            // as written
        }
        start(new BufferedImage[]{picture(8, 8, 4)}, 16, -1, null, null);
        connect(new Events(), null);
        component.ibmc_setVideoBandWidth(30);
        component.ibmc_setVideoBandWidth(100);
        // 30 and 100 pick different entries of the component's tables, and the server reports each
        // as a mode line, in the order sent.
        assertEquals("mode compression=full colour=3", server.awaitLine("mode", 5000));
        assertEquals("mode compression=half colour=7", server.awaitLine("mode", 5000));
    }

    @Test
    public void ledStateArrivesAndServerCloseEndsTheSession() throws Exception {
        // The server is started with LED value 5, which must reach both the listener and
        // getLEDStatus.
        start(new BufferedImage[]{picture(8, 8, 5)}, 16, 5, null, null);
        Events events = new Events();
        connect(events, null);
        events.await("led 5");
        assertEquals(5, component.getLEDStatus());
        server.stop();
        // Stopping the server ends the session, which the listener sees as status 2.
        events.await("status 2");
    }

    @Test
    public void refusedCredentialsReachNotifyError() throws Exception {
        // The server expects "secret" while the client sends "wrong", so an error event and then
        // status 2 are expected.
        start(new BufferedImage[]{picture(8, 8, 6)}, 16, -1, "secret", null);
        Events events = new Events();
        connect(events, "wrong");
        events.await("error 1 credentials refused");
        events.await("status 2");
    }

    @Test
    public void aConnectionThatFailsReachesSessionStatus() throws Exception {
        // A backlog of 1 is enough for the single connection. The thread accepts it, closes it at
        // once and then closes the listener, so the handed-over socket is cut right away and
        // status 1 is expected.
        final ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    gone.accept().close();
                    gone.close();
                } catch (IOException ignored) {
                    // closed
                }
            }
        }.start();
        Events events = new Events();
        component = new AVSPComponent();
        component.debugLog = null; // a component may run without its debug log
        component.addDecoderListener(events);
        component.IBM_handover_socketobj_to_vendor(new Socket(InetAddress.getLoopbackAddress(), gone.getLocalPort()));
        events.await("status 1");
    }

    @Test
    public void aRecordedSessionPlaysBackToTheSamePicture() throws Exception {
        // The server records the 24-bit session into this file. The test waits for the server's
        // closed line before playback, so the recording is read only after the session has ended.
        File record = File.createTempFile("console", ".dvc");
        record.deleteOnExit();
        BufferedImage shown = picture(40, 24, 7);
        start(new BufferedImage[]{shown}, 24, -1, null, record);
        Events live = new Events();
        connect(live, null);
        live.await("complete");
        component.close();
        assertNotNull(server.awaitLine("closed", 5000));

        // A fresh component with its own listener plays the file back with no server. The recorded
        // picture must appear to within the lowest blue bit.
        component = new AVSPComponent();
        Events played = new Events();
        component.addDecoderListener(played);
        component.playFile(record);
        played.await("size 40x24");
        played.await("complete");
        assertShows(component, shown, 0xFFFFFE);
    }
}
