/*
 * Takes packets one at a time from the front of its owner's queue, writes each one and records the
 * send time. It sleeps while the queue is empty, and stops on halt, on an interrupt while waiting,
 * or on a write error.
 */
package com.valtarex.link;

import com.valtarex.protocol.packet.Packet;

import java.io.IOException;

/**
 * The thread of a WriterThread: writes the queued packets in their order.
 */
public class WriterLoop extends Thread {
	protected WriterThread owner;
	protected volatile boolean running = true;

	public WriterLoop(WriterThread owner) {
		this.owner = owner;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			Packet packet;
			synchronized (this) {
				while (running && owner.queue.isEmpty()) {
					try {
						// This wait has no timeout, so only a notify on this object wakes it.
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				packet = (Packet)owner.queue.remove(0);
			}
			try {
				owner.writePacket(packet);
				owner.owner.lastSendTime = System.currentTimeMillis();
			} catch (IOException ex) {
				if (running && !owner.owner.isClosed()) {
					owner.logError(ex);
				}
				running = false;
			}
		}
	}

	public void halt() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}
}
