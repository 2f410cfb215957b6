/*
 * Writes packets to one output stream. enqueue adds to a shared Vector and wakes any thread
 * waiting on the WriterLoop that the constructor creates and starts. writePacket writes a packet's
 * header bytes and then its body bytes and flushes, all while holding the stream's lock, so two
 * writes never interleave on the stream.
 */
package com.valtarex.link;

import com.valtarex.protocol.packet.Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
*
* This class is used to write and flush packets to the output stream.
*/
public class WriterThread {
	
	protected OutputStream out;
	protected Vector queue = new Vector();
	protected WriterLoop writer;
	protected Connection owner;
	
	/**
	 * The loop starts during construction, so the writer is live as soon as it exists; stop halts
	 * it.
	 */
	public WriterThread(OutputStream out, Connection owner) {
		this.owner = owner;
		this.out = out;
		writer = new WriterLoop(this);
		writer.start();
	}
	
	public void stop() {
		writer.halt();
	}
	
	public void enqueue(Packet packet) {
		// The add and notifyAll happen under the loop object's monitor, which notifyAll requires.
		synchronized (writer) {
			queue.addElement(packet);
			writer.notifyAll();
		}
	}
	
	/**
	 * A null packet is printed and skipped. A null header or body is just left out, and the flush
	 * runs after both parts.
	 */
	protected void writePacket(Packet packet) throws IOException {
		if (packet == null) {
			System.out.println(strings[0]);
			return;
		}
		synchronized (out) {
			byte[] header = packet.getBytes();
			byte[] payload = packet.toBytes();
			if (header != null) {
				out.write(header);
			}
			if (payload != null) {
				out.write(payload);
			}
			
			out.flush();
		}
	}
	
	/**
	 * Prints the message and stack trace to the console and does not rethrow.
	 */
	protected void logError(Throwable ex) {
		System.out.println(strings[1] + ex.getMessage());
		ex.printStackTrace();
	}
	
	/**
	 * Built once at class load through decode; index 0 is printed for a null packet and index 1
	 * prefixes error messages.
	 */
	private static final String[] strings;
	static {
		String[] encodedStrings = { "", "" };
		String[] decodedStrings = new String[encodedStrings.length];
		for (int index = 0; index < encodedStrings.length; index++) {
			decodedStrings[index] = decode(encodedStrings[index]);
		}
		strings = decodedStrings;
	}
	
	// each character is XORed with a rolling five-value key
	private static String decode(String encodedString) {
		char[] encodedChars = encodedString.toCharArray();
		int i = 0;
		while (i < encodedChars.length) {
			int mask;
			switch (i % 5)
			{
			case 0:
				mask = 2;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 35;
				break;
			case 3:
				mask = 102;
				break;
			default:
				mask = 116;
				break;
			}
			encodedChars[i] = (char)(encodedChars[i] ^ mask);
			i++;
		}
		return new String(encodedChars).intern();
	}
}
