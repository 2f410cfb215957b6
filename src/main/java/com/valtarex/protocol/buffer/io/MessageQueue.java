package com.valtarex.protocol.buffer.io;

import com.valtarex.protocol.session.ClientSession;
import com.valtarex.protocol.session.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The input events of a session (keys, pointer) on their way to the server: a bounded queue
 * that its own thread writes to the session's stream, under the session's lock.
 * put waits for room up to timeout milliseconds (negative: as long as it takes).
 */
public class MessageQueue implements Runnable {

    protected final ClientSession session;
    protected final DataOutputStream out;
    protected final BlockingQueue queue;
    protected final int timeout;
    protected Thread thread;
    protected volatile boolean closed;

    public MessageQueue(ClientSession session, DataOutputStream out, int capacity, int timeout) {
        this(session, out, capacity, timeout, true);
    }

    protected MessageQueue(ClientSession session, DataOutputStream out, int capacity, int timeout, boolean start) {
        this.session = session;
        this.out = out;
        // A capacity below 1 is raised to 1, since ArrayBlockingQueue rejects 0.
        this.queue = new ArrayBlockingQueue(Math.max(1, capacity));
        this.timeout = timeout;
        if (start) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Queues an event; false when it could not be queued (queue closed, or full until the timeout). */
    public boolean put(Message msg) {
        if (closed) {
            return false;
        }
        try {
            // A negative timeout blocks until there is room; 0 fails at once when the queue is
            // full.
            if (timeout < 0) {
                queue.put(msg);
                return true;
            }
            return queue.offer(msg, timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                // Blocks until an event arrives or close interrupts the thread.
                Message msg = (Message) queue.take();
                // Written under the session object, so a message is not interleaved with other
                // writes that hold the same lock.
                synchronized (session) {
                    MessageWriter.write(out, msg);
                }
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException e) {
            // Write errors are logged only while the queue is open.
            if (!closed) {
                session.logException("", e.getMessage(), e);
            }
        }
    }

    public void close() {
        // The flag is set before the interrupt, so the thread leaves its loop; events still queued
        // are dropped.
        closed = true;
        queue.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
