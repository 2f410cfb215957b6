// Stand-in for the console firmware's remote-console server (another machine's firmware):
// speaks the session protocol of ClientSession, serves the screen of PNG files, encoded in the
// codec render/AbstractImageDecoder reads, sends a keyboard LED state, and prints one decoded
// line for each message it receives. Optionally records what it sends as a file playFile plays.
package console;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Usage: ConsoleServer PORT PICTURE.png [MORE.png ...] [--bpp 16|24] [--led N] [--token T] [--record FILE] [--channel]
 * <p>
 * The first picture is sent on the client's sync, each next one (coded against the one before)
 * when the client has acknowledged a frame. --channel asks the client for its second connection.
 * <p>
 * Wire protocol (see the README): after a version exchange (two bytes each way) every message is
 * type (byte), body length (big-endian int), body.
 */
public class ConsoleServer {

    final BufferedImage[] pictures;
    final int bitsPerPixel;
    final int led;
    final String token;
    final File record;
    boolean channel;
    final List<String> lines = new ArrayList<String>();
    final List<Socket> sockets = new ArrayList<Socket>();
    ServerSocket server;
    Thread accepter;
    OutputStream recording;

    /** led < 0: none sent; token null: any credentials; record null: no recording. */
    public ConsoleServer(BufferedImage[] pictures, int bitsPerPixel, int led, String token, File record) {
        this.pictures = pictures;
        this.bitsPerPixel = bitsPerPixel;
        this.led = led;
        this.token = token;
        this.record = record;
    }

    public static void main(String[] args) throws Exception {
        List<BufferedImage> pictures = new ArrayList<BufferedImage>();
        int bpp = 16;
        int led = -1;
        String token = null;
        File record = null;
        boolean channel = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--bpp")) {
                bpp = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--led")) {
                led = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--token")) {
                token = args[++i];
            } else if (args[i].equals("--record")) {
                record = new File(args[++i]);
            } else if (args[i].equals("--channel")) {
                channel = true;
            } else {
                pictures.add(ImageIO.read(new File(args[i])));
            }
        }
        ConsoleServer server = new ConsoleServer(pictures.toArray(new BufferedImage[0]), bpp, led, token, record);
        server.channel = channel;
        server.start(Integer.parseInt(args[0]));
        System.out.println("listening on port " + server.getPort());
        server.accepter.join();
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port);
        accepter = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        synchronized (sockets) {
                            sockets.add(socket);
                        }
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and closes every connection: the clients see the server go away. */
    public void stop() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) {
                s.close();
            }
        }
    }

    void print(String line) {
        System.out.println(line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    /** Waits up to ms for a printed line starting with prefix, and takes it; null if none came. */
    public String awaitLine(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (lines) {
            while (true) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        return lines.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    void serve(Socket socket) {
        Connection c = new Connection();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            c.out = new DataOutputStream(socket.getOutputStream());
            int major = in.read();
            int minor = in.read();
            c.out.write(new byte[]{2, 34});
            c.out.flush();
            print("connection version " + major + "." + minor);
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (!received(c, type, ByteBuffer.wrap(body))) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            print("closed");
            try {
                socket.close();
                if (c.recording) {
                    synchronized (this) {
                        recording.close();
                    }
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    static class Connection {
        DataOutputStream out;
        boolean recording;
        int picture;
        int[] shown;
    }

    static String text(ByteBuffer b) {
        byte[] bytes = new byte[b.get() & 0xFF];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Handles one client message; false ends the connection. */
    boolean received(Connection c, int type, ByteBuffer b) throws IOException {
        switch (type) {
            case 1: {
                boolean extended = b.get() != 0;
                int flags = b.get();
                String user = text(b);
                text(b);
                String line = "handshake user=" + user + " flags=" + flags;
                if (extended) {
                    line += " session=" + b.getInt() + " size=" + b.getShort() + "x" + b.getShort();
                }
                print(line);
                if (token != null && !token.equals(user)) {
                    send(c, 101, status(1, "credentials refused"));
                    print("refused");
                    return false;
                }
                synchronized (this) {
                    if (record != null && recording == null) {
                        recording = new FileOutputStream(record);
                        recording.write(("DVC console stand-in " + pictures[0].getWidth() + "x"
                                + pictures[0].getHeight() + " bpp " + bitsPerPixel + " :END").getBytes(StandardCharsets.US_ASCII));
                        c.recording = true;
                    }
                }
                send(c, 101, status(0, ""));
                if (led >= 0) {
                    send(c, 103, new byte[]{(byte) led});
                }
                if (channel) {
                    send(c, 107, new byte[0]);
                }
                return true;
            }
            case 2:
            case 11:
                print(type == 2 ? "sync" : "resync");
                c.picture = 0;
                sendPicture(c, null);
                return true;
            case 3:
                print("ack " + b.getInt());
                if (c.picture + 1 < pictures.length) {
                    c.picture++;
                    sendPicture(c, c.shown);
                }
                return true;
            case 4: {
                int code = b.getInt();
                print("key " + (b.get() != 0 ? "press " : "release ") + code);
                return true;
            }
            case 5: {
                boolean relative = b.get() != 0;
                int x = b.getShort();
                int y = b.getShort();
                int buttons = b.get();
                int count = b.get();
                print((count > 0 ? "button " : "pointer ") + (relative ? "relative " + signed(x) + "," + signed(y)
                        : "absolute " + x + "," + y) + " buttons=" + buttons);
                return true;
            }
            case 6:
                print("mode compression=" + (b.get() != 0 ? "full" : "half") + " colour=" + b.get());
                return true;
            case 7: {
                int sequence = b.getInt();
                print("ping " + sequence);
                send(c, 104, ByteBuffer.allocate(4).putInt(sequence).array());
                return true;
            }
            case 15:
                print("connect session=" + b.getInt() + " flags=" + b.getInt());
                return true;
            default:
                print("message " + type + " length " + b.remaining());
                return true;
        }
    }

    static String signed(int v) {
        return v < 0 ? "" + v : "+" + v;
    }

    static byte[] status(int code, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + t.length).put((byte) code).put((byte) t.length).put(t).array();
    }

    void sendPicture(Connection c, int[] previous) throws IOException {
        BufferedImage picture = pictures[c.picture];
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] q = quantize(picture.getRGB(0, 0, w, h, null, 0, w), bitsPerPixel);
        byte[] coded = encode(q, previous != null && previous.length == q.length ? previous : null, w, bitsPerPixel);
        c.shown = q;
        send(c, 102, ByteBuffer.allocate(6 + coded.length).putShort((short) w).putShort((short) h)
                .put((byte) bitsPerPixel).put((byte) 1).put(coded).array());
        print("frame " + c.picture + " " + w + "x" + h + " " + coded.length + " bytes");
    }

    void send(Connection c, int type, byte[] body) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        new DataOutputStream(message).writeByte(type);
        new DataOutputStream(message).writeInt(body.length);
        message.write(body);
        synchronized (c) {
            message.writeTo(c.out);
            c.out.flush();
        }
        if (c.recording) {
            synchronized (this) {
                message.writeTo(recording);
                recording.flush();
            }
        }
    }

    // ---- the codec (the decoder is render/AbstractImageDecoder with Rgb16Decoder / Rgb24Decoder) ----

    /** The colours as the decoder gives them back: 5-5-5 bits (16) or 8-8-7 bits (24), opaque. */
    public static int[] quantize(int[] argb, int bitsPerPixel) {
        int[] q = new int[argb.length];
        int mask = bitsPerPixel == 24 ? 0xFFFFFE : 0xF8F8F8;
        for (int i = 0; i < argb.length; i++) {
            q[i] = 0xFF000000 | (argb[i] & mask);
        }
        return q;
    }

    /**
     * Codes a whole frame from pixel 0. Operations (top three bits of a byte, count in the low five
     * bits and in following bytes of the same operation, five bits each, low first): 000 keep the
     * previous frame's pixels, 010 copy from the row above, 001 run of the previous pixel,
     * 011 two-colour (four pixels in bits 3..0, bit 4: groups of seven follow, each with bit 7 for
     * one more), 1xx a literal pixel (16 bit: 15-bit RGB in two bytes; 24 bit: 23 bits in three).
     * previous: the frame the client shows now (same size), or null.
     */
    public static byte[] encode(int[] q, int[] previous, int width, int bitsPerPixel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = q.length;
        int[] runStart = new int[n];
        for (int p = 1; p < n; p++) {
            runStart[p] = q[p] == q[p - 1] ? runStart[p - 1] : p;
        }
        int pos = 0;
        while (pos < n) {
            int keep = 0;
            int above = 0;
            int near = 0;
            while (previous != null && pos + keep < n && previous[pos + keep] == q[pos + keep]) {
                keep++;
            }
            while (pos >= width && pos + above < n && q[pos + above] == q[pos + above - width]) {
                above++;
            }
            while (pos > 0 && pos + near < n && q[pos + near] == q[pos - 1]) {
                near++;
            }
            int best = Math.max(keep, Math.max(above, near));
            if (best < 4 && pos > 0 && pos + 4 < n) {
                int current = q[pos - 1];
                int start = runStart[pos - 1];
                int other = start > 0 ? q[start - 1] : current;
                if (twoColour(q, pos, 4, current, other)) {
                    List<Integer> groups = new ArrayList<Integer>();
                    int p = pos + 4;
                    while (p + 7 < n && twoColour(q, p, 7, current, other)) {
                        groups.add(bits(q, p, 7, other));
                        p += 7;
                    }
                    out.write(0x60 | (groups.isEmpty() ? 0 : 0x10) | bits(q, pos, 4, other));
                    for (int i = 0; i < groups.size(); i++) {
                        out.write((i < groups.size() - 1 ? 0x80 : 0) | groups.get(i));
                    }
                    pos = p;
                    continue;
                }
            }
            if (best > 0) {
                count(out, keep == best ? 0x00 : above == best ? 0x40 : 0x20, best);
                pos += best;
                continue;
            }
            int c = q[pos];
            if (bitsPerPixel == 24) {
                int v = (c >> 16 & 0xFF) << 15 | (c >> 8 & 0xFF) << 7 | (c & 0xFF) >> 1;
                out.write(0x80 | v >> 16);
                out.write(v >> 8 & 0xFF);
                out.write(v & 0xFF);
            } else {
                int v = (c >> 19 & 0x1F) << 10 | (c >> 11 & 0x1F) << 5 | (c >> 3 & 0x1F);
                out.write(0x80 | v >> 8);
                out.write(v & 0xFF);
            }
            pos++;
        }
        return out.toByteArray();
    }

    static boolean twoColour(int[] q, int from, int length, int current, int other) {
        for (int i = from; i < from + length; i++) {
            if (q[i] != current && q[i] != other) {
                return false;
            }
        }
        return true;
    }

    /** The first pixel in the highest bit; a set bit is the other colour. */
    static int bits(int[] q, int from, int length, int other) {
        int bits = 0;
        for (int i = 0; i < length; i++) {
            bits = bits << 1 | (q[from + i] == other ? 1 : 0);
        }
        return bits;
    }

    static void count(ByteArrayOutputStream out, int op, int count) {
        out.write(op | count & 0x1F);
        for (count >>>= 5; count != 0; count >>>= 5) {
            out.write(op | count & 0x1F);
        }
    }
}
