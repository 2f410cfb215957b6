package com.valtarex.protocol.buffer.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The input of an encrypted tunnel, which has already deciphered it: it passes the bytes on
 * and copies them to the output set (none when null).
 */
public class EncryptedInputStream extends FilterInputStream {

    protected OutputStream output;

    public EncryptedInputStream(InputStream in) {
        super(in);
    }

    /**
     * May be set or cleared at any time; only reads made after that are copied.
     */
    public void setOutput(OutputStream output) {
        this.output = output;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not copied.
        if (b >= 0 && output != null) {
            output.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // Only the count actually read is copied, from the same offset.
        if (count > 0 && output != null) {
            output.write(buffer, offset, count);
        }
        return count;
    }
}
