package com.valtarex.protocol.buffer.stream;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The input of a session: a DataInputStream that also copies every byte it reads to
 * the given output (none when null), to keep what the server sent.
 */
public class ByteInputStream extends DataInputStream {

    public ByteInputStream(InputStream in, final OutputStream copy) {
        // With no copy, the input is used directly with no extra layer.
        super(copy == null ? in : new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // End of stream (-1) is not copied.
                if (b >= 0) {
                    copy.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                // Only bytes actually read are copied; 0 or -1 copies nothing. Skipped bytes
                // bypass these reads and are not copied.
                if (count > 0) {
                    copy.write(buffer, offset, count);
                }
                return count;
            }
        });
    }
}
