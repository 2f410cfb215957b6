// Stand-in for the virtual-media server (the remote machine that owns the virtual CD and removable
// drives and stores uploaded images): answers the connector step and the login of AMMVMComponent's
// link (link/Connection), keeps its list of virtual drives, reads the sectors of each mapped drive
// from the client and prints their CRC32, and stores, lists and deletes images in a folder.
package vmedia;

import com.valtarex.protocol.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Usage: VMediaServer PORT FOLDER [CD_COUNT REMOVABLE_COUNT]
 * <p>
 * Wire format (see link/ReaderThread and link/packet): the connector step (client: version short
 * and 8 random bytes; server: version 2 and 8 random bytes), then packets of a 10-byte header
 * (type code short, whole size int, id int) and a body, big-endian.
 */
public class VMediaServer {
    static final int VERSION = 2;
    static final int CD = 201;
    static final int REMOVABLE = 202;

    final ServerSocket listener;
    final File folder;
    final PrintStream log;
    final List<Drive> drives = new ArrayList<Drive>();
    final Map<Integer, Long> checksums = new HashMap<Integer, Long>();
    int nextDriveId = 1;
    int cdCount;
    int removableCount;

    static class Drive {
        int id;
        int type;
        int status;

        Drive(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    public VMediaServer(int port, File folder, int cdCount, int removableCount, PrintStream log)
            throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.log = log;
        this.cdCount = cdCount;
        this.removableCount = removableCount;
        folder.mkdirs();
        resizeDrives();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Serves the connections in a background thread. */
    public void start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Accepts connections until the server is closed; each one is served by a thread of its own. */
    public void serve() {
        while (!listener.isClosed()) {
            try {
                final Socket s = listener.accept();
                Thread h = new Thread(new Runnable() {
                    public void run() {
                        new Handler(s).serve();
                    }
                });
                h.setDaemon(true);
                h.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        listener.close();
    }

    /** Waits for the CRC32 of the sectors read from a mapped drive; -1 when none came in time. */
    public synchronized long awaitChecksum(int driveId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!checksums.containsKey(driveId) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        Long crc = checksums.get(driveId);
        return crc == null ? -1 : crc;
    }

    synchronized void recordChecksum(int driveId, long crc) {
        checksums.put(driveId, crc);
        notifyAll();
    }

    /** The stored images, oldest first: their index in this list is their id. */
    synchronized File[] images() {
        File[] files = folder.listFiles();
        List<File> list = new ArrayList<File>();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && !files[i].getName().startsWith(".")) {
                list.add(files[i]);
            }
        }
        File[] result = list.toArray(new File[list.size()]);
        Arrays.sort(result, new Comparator<File>() {
            public int compare(File a, File b) {
                int c = Long.compare(a.lastModified(), b.lastModified());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    /** The requested CD drives, and the requested removable drives plus one per stored image. */
    synchronized void resizeDrives() {
        resize(CD, cdCount);
        resize(REMOVABLE, removableCount + images().length);
    }

    private void resize(int type, int wanted) {
        int have = 0;
        for (Drive d : drives) {
            if (d.type == type) {
                have++;
            }
        }
        for (; have < wanted; have++) {
            drives.add(new Drive(nextDriveId++, type));
        }
        for (int i = drives.size() - 1; i >= 0 && have > wanted; i--) {
            if (drives.get(i).type == type && drives.get(i).status == 0) {
                drives.remove(i);
                have--;
            }
        }
    }

    synchronized Drive findDrive(int id) {
        for (Drive d : drives) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    synchronized byte[] driveList() {
        byte[] body = new byte[2 + drives.size() * 32];
        Packet.writeShort(body, 0, (short) drives.size());
        int pos = 2;
        for (Drive d : drives) {
            String name = (d.type == CD ? "cd" : "rd") + d.id;
            Packet.writeShort(body, pos, (short) d.id);
            Packet.writeShort(body, pos + 2, (short) d.type);
            body[pos + 4] = (byte) d.status;
            body[pos + 5] = (byte) name.length();
            Packet.writeString(body, pos + 6, name);
            pos += 6 + name.length();
            body[pos++] = 0; // no description
        }
        return Arrays.copyOf(body, pos);
    }

    byte[] imageList() {
        File[] images = images();
        int size = 2;
        for (File f : images) {
            size += 3 + f.getName().length();
        }
        byte[] body = new byte[size];
        Packet.writeShort(body, 0, (short) images.length);
        int pos = 2;
        for (int i = 0; i < images.length; i++) {
            String name = images[i].getName();
            Packet.writeShort(body, pos, (short) i);
            body[pos + 2] = (byte) name.length();
            Packet.writeString(body, pos + 3, name);
            pos += 3 + name.length();
        }
        return body;
    }

    /** The sectors of a mapped drive being read. */
    static class Mapping {
        int driveId;
        int blockSize;
        long capacity;
        long next;
        long sectors;
        CRC32 crc = new CRC32();
    }

    /** An image being stored. */
    static class Upload {
        String name;
        File part;
        OutputStream out;
        long bytes;
        int pieces;
    }

    class Handler {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        byte[] credentials;
        boolean loggedIn;
        final Map<Integer, Mapping> mappings = new HashMap<Integer, Mapping>();
        final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();

        Handler(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                connector();
                byte[] header = new byte[10];
                while (true) {
                    in.readFully(header);
                    byte[] body = new byte[Packet.readInt(header, 2) - 10];
                    in.readFully(body);
                    handle(Packet.readShort(header, 0) & 0xFFFF, Packet.readInt(header, 6), body);
                }
            } catch (IOException e) {
                log.println("connection closed: " + e);
            } finally {
                for (Upload u : uploads.values()) {
                    try {
                        u.out.close();
                    } catch (IOException e) {
                    }
                    u.part.delete();
                }
                synchronized (VMediaServer.this) {
                    for (Integer id : mappings.keySet()) {
                        Drive d = findDrive(id);
                        if (d != null) {
                            d.status = 0;
                        }
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        void connector() throws IOException {
            int version = in.readUnsignedShort();
            byte[] clientPart = new byte[8];
            in.readFully(clientPart);
            byte[] serverPart = new byte[8];
            new SecureRandom().nextBytes(serverPart);
            out.writeShort(VERSION);
            out.write(serverPart);
            out.flush();
            credentials = new byte[16];
            System.arraycopy(clientPart, 0, credentials, 0, 8);
            System.arraycopy(serverPart, 0, credentials, 8, 8);
            log.println("connector: client version " + version + " from " + socket.getRemoteSocketAddress());
        }

        void send(int type, int id, byte[] body) throws IOException {
            byte[] header = new byte[10];
            Packet.writeShort(header, 0, (short) type);
            Packet.writeInt(header, 2, 10 + body.length);
            Packet.writeInt(header, 6, id);
            byte[] packet = Arrays.copyOf(header, 10 + body.length);
            System.arraycopy(body, 0, packet, 10, body.length);
            synchronized (out) {
                out.write(packet);
                out.flush();
            }
        }

        void sendDrives() throws IOException {
            send(0x8200, 0, driveList());
        }

        void sendImages() throws IOException {
            send(0x8500, 0, imageList());
        }

        /** FlagPacket: the level, and the flag byte set for a piece acknowledged. */
        void sendFlag(int id, int level, boolean piece) throws IOException {
            byte[] body = new byte[4];
            Packet.writeShort(body, 0, (short) level);
            body[3] = (byte) (piece ? 1 : 0);
            send(0x8240, id, body);
        }

        void handle(int type, int id, byte[] body) throws IOException {
            if (type != 0x0100 && !loggedIn) {
                log.println(hex(type) + " id " + id + ": ignored before login");
                return;
            }
            switch (type) {
            case 0x0100: login(body); break;
            case 0x0200:
                log.println(hex(type) + " drive list request");
                sendDrives();
                break;
            case 0x0201: {
                int cd = Packet.readShort(body, 0);
                int removable = Packet.readShort(body, 2);
                synchronized (VMediaServer.this) {
                    cdCount = cd;
                    removableCount = removable;
                    resizeDrives();
                }
                log.println(hex(type) + " device counts: cd " + cd + ", removable " + removable
                        + " (+" + images().length + " images)");
                sendDrives();
                break;
            }
            case 0x0300: data(id, body); break;
            case 0x0400:
            case 0x0401: map(type, id, body); break;
            case 0x0402: unmap(id); break;
            case 0x0500: fileHeader(body); break;
            case 0x0501: raw(body); break;
            case 0x0502:
                log.println(hex(type) + " image list request: " + images().length + " images");
                sendImages();
                break;
            case 0x0503: delete(Packet.readShort(body, 0)); break;
            case 0x0504: {
                int value = body[0] & 0xFF;
                if (value != 0x10) {
                    log.println(hex(type) + " unknown command " + value);
                    break;
                }
                long free = Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / 1024);
                long total = Math.min(Integer.MAX_VALUE, folder.getTotalSpace() / 1024);
                log.println(hex(type) + " space request: free " + free + " KB of " + total + " KB");
                byte[] counter = new byte[14];
                Packet.writeShort(counter, 0, (short) value);
                Packet.writeInt(counter, 2, (int) total);
                Packet.writeInt(counter, 6, 1024);
                Packet.writeInt(counter, 10, (int) free);
                send(0x8300, 0, counter);
                break;
            }
            default:
                log.println(hex(type) + " id " + id + ": unknown packet, " + body.length + " bytes");
            }
        }

        void login(byte[] body) throws IOException {
            String user = Packet.readString(body, 3, body[2] & 0xFF);
            loggedIn = body.length >= 131 && Arrays.equals(credentials, Arrays.copyOfRange(body, 99, 115));
            log.println("0100 login: user '" + user + "' " + (loggedIn ? "accepted" : "refused"));
            byte[] status = new byte[101];
            status[2] = (byte) (loggedIn ? 0 : 1);
            send(0x8100, 0, status);
        }

        void map(int type, int id, byte[] body) throws IOException {
            int blockSize = Packet.readInt(body, 2);
            long capacity = Packet.readInt(body, 6) & 0xFFFFFFFFL;
            String kind = type == 0x0400 ? "cd" : "removable";
            Drive d = findDrive(id);
            if (d == null || d.type != (type == 0x0400 ? CD : REMOVABLE) || d.status != 0) {
                log.println(hex(type) + " map " + kind + " onto drive " + id + ": refused");
                sendDrives();
                return;
            }
            String geometry = type == 0x0401 ? ", geometry " + Packet.readShort(body, 11) + "/"
                    + Packet.readShort(body, 13) + "/" + Packet.readShort(body, 15) : "";
            log.println(hex(type) + " map " + kind + " onto drive " + id + ": " + capacity + " blocks of "
                    + blockSize + (body[10] == 1 ? ", read-only" : "") + geometry);
            synchronized (VMediaServer.this) {
                d.status = 1;
            }
            Mapping m = new Mapping();
            m.driveId = id;
            m.blockSize = blockSize;
            m.capacity = capacity;
            mappings.put(id, m);
            sendDrives();
            requestNext(m);
        }

        void requestNext(Mapping m) throws IOException {
            if (m.next >= m.capacity) {
                log.println("drive " + m.driveId + ": read " + m.sectors + " sectors, "
                        + m.sectors * m.blockSize + " bytes, CRC32 " + String.format("%08x", m.crc.getValue()));
                recordChecksum(m.driveId, m.crc.getValue());
                return;
            }
            int count = (int) Math.min(m.capacity - m.next, Math.max(1, 65536 / m.blockSize));
            byte[] request = new byte[8];
            Packet.writeInt(request, 0, (int) m.next);
            Packet.writeInt(request, 4, count);
            send(0x8400, m.driveId, request);
        }

        void data(int id, byte[] body) throws IOException {
            int code = Packet.readShort(body, 0);
            long lba = Packet.readInt(body, 2) & 0xFFFFFFFFL;
            int count = Packet.readInt(body, 6);
            Mapping m = mappings.get(id);
            if (m == null) {
                log.println("0300 data for drive " + id + " that is not being read: ignored");
                return;
            }
            if (code != 0 || count <= 0 || lba != m.next) {
                log.println("0300 drive " + id + ": read of block " + lba + " failed (code " + code + ")");
                mappings.remove(id);
                return;
            }
            log.println("0300 drive " + id + ": blocks " + lba + "+" + count);
            m.crc.update(body, 10, body.length - 10);
            m.sectors += count;
            m.next += count;
            requestNext(m);
        }

        void unmap(int id) throws IOException {
            Mapping m = mappings.remove(id);
            Drive d = findDrive(id);
            synchronized (VMediaServer.this) {
                if (d != null) {
                    d.status = 0;
                }
            }
            log.println("0402 unmap drive " + id + (m != null ? " after " + m.sectors + " sectors" : ""));
            sendDrives();
        }

        void fileHeader(byte[] body) throws IOException {
            int imageType = Packet.readShort(body, 0);
            int channel = Packet.readShort(body, 3);
            boolean overwrite = (body[5] & 2) != 0;
            long blocks = Packet.readInt(body, 6) & 0xFFFFFFFFL;
            String name = new File(Packet.readString(body, 11, body[10] & 0xFF)).getName();
            File target = new File(folder, name);
            int result = 0;
            if (name.length() == 0 || name.startsWith(".")) {
                result = 3;
            } else if (target.exists() && !overwrite) {
                result = 1;
            } else if (folder.getUsableSpace() < blocks * 512) {
                result = 2;
            }
            log.println("0500 store image '" + name + "' type " + imageType + " on channel " + channel + ", "
                    + blocks + " blocks: " + (result == 0 ? "accepted" : "refused (" + result + ")"));
            if (result == 0) {
                Upload u = new Upload();
                u.name = name;
                u.part = new File(folder, "." + name + ".part");
                u.out = new FileOutputStream(u.part);
                uploads.put(channel, u);
            }
            sendFlag(result == 0 ? channel : -1, result, false);
        }

        void raw(byte[] body) throws IOException {
            int channel = Packet.readShort(body, 0);
            boolean last = (Packet.readShort(body, 2) & 1) != 0;
            Upload u = uploads.get(channel);
            if (u == null) {
                log.println("0501 data on channel " + channel + " that is not open: ignored");
                return;
            }
            log.println("0501 channel " + channel + ": " + (body.length - 4) + " bytes" + (last ? ", last" : ""));
            u.out.write(body, 4, body.length - 4);
            u.bytes += body.length - 4;
            u.pieces++;
            sendFlag(channel, u.pieces, true);
            if (!last) {
                return;
            }
            u.out.close();
            uploads.remove(channel);
            File target = new File(folder, u.name);
            target.delete();
            if (!u.part.renameTo(target)) {
                log.println("0501 image '" + u.name + "' could not be stored");
                u.part.delete();
                return;
            }
            log.println("0501 image '" + u.name + "' stored: " + u.bytes + " bytes in " + u.pieces + " pieces, CRC32 "
                    + String.format("%08x", crc(target)));
            resizeDrives();
            sendImages();
            sendDrives();
        }

        void delete(int index) throws IOException {
            File[] images = images();
            boolean done = index >= 0 && index < images.length && images[index].delete();
            log.println("0503 delete image " + index + (index >= 0 && index < images.length
                    ? " '" + images[index].getName() + "'" : "") + (done ? ": deleted" : ": no such image"));
            resizeDrives();
            sendImages();
            sendDrives();
        }
    }

    static long crc(File f) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                crc.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    static String hex(int type) {
        return String.format("%04x", type);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: VMediaServer PORT FOLDER [CD_COUNT REMOVABLE_COUNT]");
            System.exit(2);
        }
        int cd = args.length > 3 ? Integer.parseInt(args[2]) : 1;
        int removable = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        VMediaServer server = new VMediaServer(Integer.parseInt(args[0]), new File(args[1]), cd, removable,
                System.out);
        System.out.println("virtual-media stand-in on port " + server.getPort() + ", images in " + args[1]);
        server.serve();
    }
}
