package com.valtarex.protocol.session;

/**
 * Keeps a live session alive: pings the server every ping interval, and ends the session
 * when nothing has come from the server for the session's timeout.
 */
public class Watchdog extends Thread {

    protected final ClientSession session;
    protected volatile boolean stopped;
    protected int sequence;

    public Watchdog(ClientSession session) {
        this.session = session;
        setDaemon(true);
        // The timeout is in milliseconds, rounded up to whole seconds with at least 1: 2500 gives
        // 3 and 0 gives 1.
        session.ackTimer.setInterval(Math.max(1, (session.timeout + 999) / 1000));
        // Both timers count from the watchdog's creation, not from when they were built.
        session.ackTimer.reset();
        session.pingTimer.reset();
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                // Checks four times a second, so a timeout or ping can be up to 250 ms late.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            if (stopped) {
                return;
            }
            // The timeout is checked before the ping. Once it is due, the session is disconnected
            // and the thread ends.
            if (session.ackTimer.isDue()) {
                session.logInfo("" + session.timeout);
                try {
                    session.disconnect();
                } catch (Exception e) {
                    session.logError(e);
                }
                return;
            }
            if (session.pingTimer.isDue()) {
                session.pingTimer.reset();
                // The first ping carries sequence 1.
                session.sendPing(++sequence);
            }
        }
    }

    public void shutdown() {
        stopped = true;
        interrupt();
    }
}
