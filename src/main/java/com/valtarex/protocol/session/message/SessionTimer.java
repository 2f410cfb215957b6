package com.valtarex.protocol.session.message;

import com.valtarex.protocol.session.ClientSession;

/**
 * A period of a session, in seconds: due once that long has passed since it was last reset.
 */
public class SessionTimer {

    protected final ClientSession session;
    /**
     * Five seconds until setInterval is called.
     */
    protected int interval = 5;
    protected long lastReset = System.currentTimeMillis();

    public SessionTimer(ClientSession session) {
        this.session = session;
    }

    public void setInterval(int seconds) {
        this.interval = seconds;
    }

    public synchronized void reset() {
        lastReset = System.currentTimeMillis();
    }

    public synchronized boolean isDue() {
        // An interval of 0 or less is never due. The 1000L keeps the product a long: an interval
        // of 3 is due 3000 ms after a reset.
        return interval > 0 && System.currentTimeMillis() - lastReset >= interval * 1000L;
    }
}
