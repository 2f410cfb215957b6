package com.valtarex.media.session;

import com.valtarex.link.Connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a local file to the server, where it is stored as an image: a file
 * header, then the file in raw data pieces, the last one flagged. The
 * session's listeners get the progress after each piece and the completion.
 */
class UploadThread extends Thread {

    // the image type of a stored image: a removable image
    static final int IMAGE_TYPE = 202;
    static final int CHUNK = 65536;

    protected MediaSession session;
    protected String imageName;
    protected File file;

    UploadThread(MediaSession session, String imageName, File file) {
        this.session = session;
        this.imageName = imageName;
        this.file = file;
        setDaemon(true);
    }

    @Override
    public void run() {
        Connection connection = (Connection) session.getSession();
        if (connection == null) {
            return;
        }
        // the new image takes the next index of the server's image list
        int channel = connection.listDevices().size();
        long length = file.length();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            connection.sendFileHeader(imageName, length, channel, IMAGE_TYPE, false, true);
            byte[] buf = new byte[CHUNK];
            long position = 0;
            do {
                int n = readChunk(in, buf);
                position += n;
                boolean last = n < buf.length || position >= length;
                connection.sendRawData(channel, last ? 1 : 0, buf, 0, n);
                session.notifyUploadProgress(channel, position, length);
                if (last) {
                    break;
                }
            } while (true);
            session.notifyUploadComplete(channel);
        } catch (IOException e) {
            session.notifyError2(100, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Fills the buffer from the stream, less only at its end.
     */
    static int readChunk(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
