package com.valtarex.media.session;

import com.valtarex.device.FileRequest;
import com.valtarex.link.Connection;

import java.io.IOException;

/**
 * Reads a local drive (a floppy) through its driver and sends it to the
 * server, where it is stored as an image; UploadThread sends a file the same
 * way. Each step waits for the server's answer, which a SessionWaiter passes
 * on: the answer to the file header (100, its event type the channel the
 * server opened), the acknowledgement of each piece (101), and the image
 * list that follows the last piece (103).
 */
class DownloadThread extends Thread {

    // the number of sectors read and sent at a time
    static final int SECTORS = 64;

    /**
     * Guards expectedEvent and lastEvent; await waits on it and is woken through it.
     */
    final Object lock = new Object();
    int eventType;
    final MediaSession session;

    protected String imageFileName;
    protected FileRequest drive;
    private int lastEvent;
    private int expectedEvent;

    DownloadThread(MediaSession session, String imageFileName, FileRequest drive) {
        this.session = session;
        this.imageFileName = imageFileName;
        this.drive = drive;
        setDaemon(true);
    }

    /**
     * Records an event; once the expected one came, it stays until the next
     * expect, so that a later event cannot hide it from the waiting thread.
     */
    static void addEvent(DownloadThread owner, int event) {
        // Once lastEvent matches it stays put, so a later event cannot hide the answer. expect
        // resets lastEvent to 0 for each step.
        if (owner.lastEvent != owner.expectedEvent) {
            owner.lastEvent = event;
        }
    }

    static int getLastEvent(DownloadThread owner) {
        return owner.lastEvent;
    }

    static int getExpectedEvent(DownloadThread owner) {
        return owner.expectedEvent;
    }

    @Override
    public void run() {
        // Without a connection the thread ends with nothing sent and nothing reported.
        Connection connection = (Connection) session.getSession();
        if (connection == null) {
            return;
        }
        SessionWaiter waiter = new SessionWaiter(this);
        connection.addListener(waiter);
        try {
            long length = getLength();
            // the new image takes the next index of the server's image list
            int channel = connection.listDevices().size();

            // Set before sending, so an answer that arrives before await starts is still counted.
            expect(100);
            connection.sendFileHeader(imageFileName, length, channel, UploadThread.IMAGE_TYPE, false, true);
            // A header answer that names any channel other than the one asked for counts as a
            // failure.
            if (!await() || eventType != channel) {
                session.notifyError(100, imageFileName, null);
                return;
            }
            long position = 0;
            do {
                // Pieces are at most the piece size and the last takes the rest. A 1,474,560-byte
                // drive with 512-byte sectors goes as 45 pieces of 32,768 bytes. A length of 0
                // sends one empty piece, flagged last.
                byte[] buf = new byte[(int) Math.min(getPieceSize(), length - position)];
                readPiece(position, buf);
                position += buf.length;
                boolean last = position >= length;
                // Only the last piece is flagged, and its answer is the image list (103), not an
                // acknowledgement (101).
                expect(last ? 103 : 101);
                connection.sendRawData(channel, last ? 1 : 0, buf, 0, buf.length);
                if (!await()) {
                    session.notifyError(100, imageFileName, null);
                    return;
                }
                session.notifyUploadProgress(channel, position, length);
            } while (position < length);
            session.notifyUploadComplete(channel);
        } catch (IOException e) {
            session.notifyError(100, e.getMessage(), e);
        } finally {
            // The listener is removed on every exit, failures and early returns included.
            connection.removeListener(waiter);
        }
    }

    /**
     * The size of the image in bytes: the whole drive, which has no blocks when
     * its capacity cannot be read.
     */
    protected long getLength() throws IOException {
        long sectors = drive.getSectorCount();
        // A count of 0 means the capacity could not be read, so nothing is sent for that drive.
        if (sectors == 0) {
            throw new IOException(drive.getName());
        }
        // The product is a long, so drives over 2 GiB do not overflow.
        return sectors * drive.getBlockSize();
    }

    /**
     * The most bytes sent in one piece.
     */
    protected int getPieceSize() {
        return SECTORS * drive.getBlockSize();
    }

    /**
     * Fills the buffer with the image's bytes from the given position on.
     */
    protected void readPiece(long position, byte[] buf) throws IOException {
        int blockSize = drive.getBlockSize();
        int count = buf.length / blockSize;
        // A buffer shorter than one block reads nothing and so fails the check below.
        int n = (count == 0) ? 0 : drive.manager.getDriver().readSectors(drive, position / blockSize, count, buf);
        // A short read fails the whole transfer rather than sending part of a piece.
        if (n != buf.length) {
            throw new IOException(drive.getName());
        }
    }

    private void expect(int event) {
        synchronized (lock) {
            expectedEvent = event;
            // Cleared so that an answer to an earlier step cannot satisfy this one.
            lastEvent = 0;
        }
    }

    /**
     * Waits for the expected event until the session's timeout.
     */
    private boolean await() {
        synchronized (lock) {
            // There is one deadline for the whole wait: after a wakeup without the event, the wait
            // goes on with the time left, not a fresh timeout.
            long end = System.currentTimeMillis() + session.getTimeout();
            long left = session.getTimeout();
            // A timeout of 0 or less returns at once, true only if the event already came.
            while (lastEvent != expectedEvent && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as a failure, which run reports as an error.
                    return false;
                }
                left = end - System.currentTimeMillis();
            }
            return lastEvent == expectedEvent;
        }
    }
}
