package com.valtarex.link;

/**
 * Keeps a connection alive: when nothing was sent for a while, it sends a
 * keep-alive packet.
 */
public class MonitorThread extends Thread {
	protected static final long INTERVAL = 30000;

	protected Connection connection;
	protected volatile boolean running = true;

	public MonitorThread(Connection connection) {
		this.connection = connection;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running && !connection.isClosed()) {
			synchronized (this) {
				try {
					wait(INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Checks come every 30 s, so a send just before one stretches the silence to nearly 60
			// s before a keep-alive.
			if (running && System.currentTimeMillis() - connection.lastSendTime >= INTERVAL) {
				connection.sendKeepAlive();
			}
		}
	}

	public synchronized void halt() {
		running = false;
		notifyAll();
	}
}
