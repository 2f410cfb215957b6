/*
 * Background loop that pulls data through a Connection's reader and adds up unitsRead and
 * bytesRead. While the connection is RUNNING it reads continuously. While it is IDLE with no work,
 * it waits on its own monitor until notified; after waking, it drains pendingRequests and
 * pendingReads, then releases the reader and finishes its handler. A read result of -4 triggers
 * resync, -1 in the running branch ends the loop with an IOException, and any Throwable goes to
 * connection.handleError, whose true result keeps the loop going. On exit the connection is marked
 * STOPPED, closed and told to fire its stopped event.
 */
package com.valtarex.video.buffer;

import java.io.IOException;

class PumpThread extends Thread {

    /**
     * Set by requestStop and checked once per pass, so a pass already under way finishes first.
     */
    boolean stopRequested;
    final Connection connection;
    private static final String strings[];

    // Decodes the string table.
    static {
        String table[] = new String[3];
        String target[] = table;
        int slot = 0;
        String encoded = "";
        // Starting at step -1 fills slot 0. Each decoded string then sets the next slot and step,
        // so slots fill in the order 0, 1, 2, and step 1 publishes the table.
        int step = -1;
decode:
        while(true) {
            int current = step;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char buffer[] = chars;
            int ready;
            if(length == 1)
                ready = 0;
            else
                ready = 1;
            while(true) {
                if(ready == 0) {
                    char work[] = buffer;
                    int at = pos;
                    while(true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key chosen by its index modulo 5 before
                        // the string is interned.
                        switch(pos % 5) {
                        case 0:
                            key = 6;
                            break;
                        case 1:
                            key = 8;
                            break;
                        case 2:
                            key = 104;
                            break;
                        case 3:
                            key = 102;
                            break;
                        default:
                            key = 76;
                            break;
                        }
                        work[at] = (char)(ch ^ key);
                        pos++;
                        if(end != 0)
                            break;
                        work = buffer;
                        at = end;
                    }
                    ready = 1;
                    continue;
                }
                if(end <= pos) {
                    String value = new String(buffer).intern();
                    switch(current) {
                    case 0:
                        target[slot] = value;
                        target = table;
                        slot = 2;
                        encoded = "";
                        step = 1;
                        continue decode;
                    case 1:
                        target[slot] = value;
                        strings = table;
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        step = 0;
                        continue decode;
                    }
                }
                ready = 0;
            }
        }
    }

    public PumpThread(Connection connection) {
        // Names the thread after table entry 0.
        super(strings[0]);
        stopRequested = false;
        this.connection = connection;
    }

    public void requestStop() {
        stopRequested = true;
        // STOPPED is not IDLE, so once woken, run will not wait again.
        connection.state = Connection.STOPPED;
        // notifyAll needs this monitor held, and it wakes the wait inside run.
        synchronized(this) {
            notifyAll();
        }
        // Interrupting breaks a blocking wait or read; the exception lands in run's catch and goes
        // to handleError.
        interrupt();
    }

    @Override
    public void run() {
        // The counter is copied once, so later changes to the shared value do not affect this
        // thread.
        int counter = AbstractSession.counter;
        connection.session.getLogger().writeLine(strings[2]);
        connection.resync();
        while(!stopRequested) {
            try {
                synchronized(this) {
                    // Waits only when idle with no queued requests or reads, and on the same
                    // monitor that requestStop notifies.
                    if(connection.state == Connection.IDLE && connection.pendingRequests == 0 && connection.pendingReads == 0)
                        wait();
                }
                // With no reader the connection drops to IDLE, and while counter is 0 the loop
                // starts over.
                if(connection.reader == null) {
                    connection.state = Connection.IDLE;
                    if(counter == 0)
                        continue;
                }
                if(connection.state == Connection.RUNNING) {
                    int count = connection.reader.read();
                    // A -4 result means resync, and its count is not added while counter is 0.
                    if(count == -4)
                        connection.resync();
                    if(count != -4 || counter != 0) {
                        if(count == -1)
                            throw new IOException(strings[1]);
                        connection.unitsRead += count;
                        // Bytes are counted as units read times the reader's unit size.
                        connection.bytesRead += count * connection.reader.getUnitSize();
                    }
                    if(counter == 0)
                        continue;
                }
                if(connection.state == Connection.IDLE && (connection.pendingRequests > 0 || connection.pendingReads > 0)) {
                    int queued = 0;
                    while(true) {
                        synchronized(this) {
                            // Queued requests are taken and zeroed under the monitor. The outer
                            // loop repeats until a pass finds no requests and no pending reads.
                            queued += connection.pendingRequests;
                            connection.pendingRequests = 0;
                        }
                        if(queued == 0 && connection.pendingReads == 0) {
                            connection.releaseReader(connection.reader);
                            connection.reader.getHandler().finish();
                            break;
                        }
                        while(queued > 0) {
                            int count = connection.reader.read();
                            queued--;
                            if(count == -4)
                                connection.resync();
                            if(count != -4 || counter != 0) {
                                connection.unitsRead += count;
                                connection.bytesRead += count * connection.reader.getUnitSize();
                            }
                            if(counter != 0)
                                break;
                        }
                        // Unlike queued, pendingReads is not decremented here.
                        while(connection.pendingReads > 0) {
                            int count = connection.reader.read();
                            if(count == -4) {
                                connection.resync();
                                if(counter == 0)
                                    continue;
                            }
                            connection.unitsRead += count;
                            connection.bytesRead += count * connection.reader.getUnitSize();
                        }
                    }
                }
                continue;
            } catch(Throwable e) {
                e.printStackTrace();
                // A true result from handleError, with counter 0, resumes the loop; any other
                // result ends it.
                if(connection.handleError(e) && counter == 0)
                    continue;
            }
            break;
        }
        // STOPPED is set before close and the stopped event, so code reacting to either sees the
        // final state.
        connection.state = Connection.STOPPED;
        connection.close();
        connection.fireStopped();
    }

}
