package com.valtarex.media.session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Sends a local file to the server, where it is stored as an image, the way
 * DownloadThread sends a drive: a file header, then the file in raw data
 * pieces, the last one flagged, each step after the server's answer.
 */
class UploadThread extends DownloadThread {

    // the image type of a stored image: a removable image
    static final int IMAGE_TYPE = 202;
    /**
     * 64 KiB per piece, whatever the file.
     */
    static final int CHUNK = 65536;

    protected File file;

    UploadThread(MediaSession session, String imageName, File file) {
        super(session, imageName, null);
        this.file = file;
    }

    @Override
    protected long getLength() {
        // File.length is 0 for a missing file, so one empty last piece is sent instead of failing.
        return file.length();
    }

    @Override
    protected int getPieceSize() {
        return CHUNK;
    }

    @Override
    protected void readPiece(long position, byte[] buf) throws IOException {
        // Opened for each piece and closed after it. readFully fails if the file has become
        // shorter than the length sent.
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(position);
            in.readFully(buf);
        } finally {
            in.close();
        }
    }
}
