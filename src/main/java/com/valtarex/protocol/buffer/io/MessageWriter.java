package com.valtarex.protocol.buffer.io;

import com.valtarex.protocol.session.ClientSession;
import com.valtarex.protocol.session.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes messages to one stream of a session: type (byte), body length (int), body.
 * Writers of the same session write under the same lock.
 */
public abstract class MessageWriter {

    protected final ClientSession session;
    protected final Object lock;
    protected DataOutputStream out;

    public MessageWriter(ClientSession session, Object lock, DataOutputStream out) {
        this.session = session;
        this.lock = lock;
        this.out = out;
    }

    public void send(Message msg) {
        synchronized (lock) {
            // After close, messages are dropped silently.
            if (out == null) {
                return;
            }
            try {
                write(out, msg);
            } catch (IOException e) {
                // Called with the lock still held.
                failed(e);
            }
        }
    }

    public static void write(DataOutputStream out, Message msg) throws IOException {
        // The body is built first so that its length can precede it.
        byte[] body = msg.toBytes();
        out.writeByte(msg.getType());
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    public void close() {
        synchronized (lock) {
            // Only the reference is cleared; the stream itself stays open.
            out = null;
        }
    }

    /** The stream failed: what that means depends on the stream. */
    protected abstract void failed(IOException e);
}
