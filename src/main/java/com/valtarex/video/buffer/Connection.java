package com.valtarex.video.buffer;

/**
 * The decoding side of a session's transport: the state its PumpThread drives. While RUNNING (101) the pump
 * reads from the reader without pause (the reader waits for data); while IDLE (103) it waits and reads only what
 * is asked of it (pendingRequests) and what the frame in progress still owes (pendingReads); STOPPED (102) ends it.
 */
public class Connection {

    public static final int RUNNING = 101;
    public static final int STOPPED = 102;
    public static final int IDLE = 103;

    /**
     * What the pump reads: each read() decodes one unit of coded data and returns the units (pixels) it gave,
     * -4 when the data is out of step (the connection resyncs) or -1 when it cannot be read.
     */
    public interface Reader {
        public int read() throws Exception;

        public int getUnitSize();

        public Handler getHandler();
    }

    /** Told when the pump has done every read asked of it. */
    public interface Handler {
        public void finish();
    }

    /**
     * Volatile, because the pump reads it without taking this object's lock.
     */
    volatile int state = IDLE;
    final Session session;
    volatile Reader reader;
    /** Reads asked for while idle; changed under the pump thread's lock. */
    int pendingRequests;
    /** Reads the frame in progress still owes (its next part has not been read yet). */
    volatile int pendingReads;
    long unitsRead;
    long bytesRead;
    private PumpThread pump;

    public Connection(Session session, Reader reader) {
        this.session = session;
        this.reader = reader;
    }

    /** Starts the pump in the given state (RUNNING or IDLE), or moves the running pump to it. */
    public synchronized void start(int newState) {
        setState(newState);
        if (pump == null) {
            pump = new PumpThread(this);
            pump.start();
        }
    }

    public synchronized void setState(int newState) {
        state = newState;
        if (pump != null) {
            // notifyAll needs the pump's monitor; this wakes a waiting pump so it sees the new
            // state. The lock order is this, then pump.
            synchronized (pump) {
                pump.notifyAll();
            }
        }
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    /** Asks the pump for count reads; an idle pump does them, then tells the reader's handler. */
    public synchronized void request(int count) {
        // Before any pump exists, the count stays in pendingRequests for a later pump.
        if (pump == null) {
            pendingRequests += count;
            return;
        }
        synchronized (pump) {
            pendingRequests += count;
            pump.notifyAll();
        }
    }

    public int getPendingReads() {
        return pendingReads;
    }

    public void setPendingReads(int count) {
        pendingReads = count;
    }

    /** Stops the pump and, unless called from the pump itself, waits until it has ended. */
    public void stop() {
        PumpThread thread;
        // The lock is dropped before join, because the ending pump calls the synchronized close
        // and fireStopped, which would block on it.
        synchronized (this) {
            thread = pump;
            pump = null;
        }
        if (thread == null) {
            return;
        }
        thread.requestStop();
        // A thread joining itself would wait forever.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restore the interrupt flag so callers still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Drops the frame in progress: the next read starts a new frame. */
    void resync() {
        pendingReads = 0;
    }

    /** The pump has done every read asked of the reader: it owes nothing more. */
    void releaseReader(Reader r) {
        // Totals are logged only for the current reader; a replaced reader is released quietly.
        if (r == reader && session.getLogger().isEnabled()) {
            session.getLogger().writeLine(unitsRead + " " + bytesRead);
        }
    }

    /** A read failed: the frame in progress is dropped and the pump goes on, unless it is being stopped. */
    boolean handleError(Throwable e) {
        // Returning false ends the pump, and an interrupt counts as stopping in any state.
        if (state == STOPPED || e instanceof InterruptedException) {
            return false;
        }
        resync();
        return true;
    }

    /** The pump has ended: nothing is owed or asked any more. */
    synchronized void close() {
        pendingRequests = 0;
        pendingReads = 0;
    }

    /** The pump has stopped: a later start makes a new one. */
    synchronized void fireStopped() {
        // Only the pump itself clears the field, so a newer pump started after stop is kept.
        if (pump == Thread.currentThread()) {
            pump = null;
        }
        notifyAll();
    }
}
