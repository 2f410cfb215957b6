package com.valtarex.protocol.buffer.io;

import com.valtarex.protocol.session.message.Message;

/**
 * The queue of a session that has no connection: events put into it are taken and dropped.
 */
public class EmptyQueue extends MessageQueue {

    public EmptyQueue() {
        // No session, stream or thread; closed from the start.
        super(null, null, 1, 0, false);
        this.closed = true;
    }

    @Override
    public boolean put(Message msg) {
        // Reports success, although the event is dropped.
        return true;
    }
}
