package com.valtarex.net;

import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * The opening step of a media link on a connected socket, before the media
 * session starts: the client sends its protocol version (2 bytes) and 8
 * random bytes; the server answers with its version and 8 random bytes of
 * its own. Both random parts together are the credentials the login carries.
 */
public class SocketConnector {
	protected String host;
	protected int port;
	protected AppLogger logger = TextLogger.getInstance();
	/**
	 * Empty until connect succeeds.
	 */
	protected byte[] credentials = new byte[0];

	public SocketConnector(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setLogger(AppLogger logger) {
		this.logger = logger;
	}

	/**
	 * Runs the opening step on the socket and returns the socket to use.
	 * 
	 * @param version the protocol version the client speaks
	 * @param timeout seconds to wait for the server's answer
	 */
	public Socket connect(Socket socket, int version, int timeout) throws IOException {
		// Restored only on success; a failed exchange leaves the socket with the handshake
		// timeout.
		int oldTimeout = socket.getSoTimeout();
		// Seconds to milliseconds; 0 waits without limit.
		socket.setSoTimeout(timeout * 1000);
		// packets are written as header and body: send each part at once
		socket.setTcpNoDelay(true);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());

		byte[] clientPart = new byte[8];
		// A fresh random part for every connect.
		new SecureRandom().nextBytes(clientPart);
		out.writeShort(version);
		out.write(clientPart);
		out.flush();

		// The whole 10-byte answer is read before the version check, so a mismatch fails only
		// after it has been read in full.
		int answer = in.readUnsignedShort();
		byte[] serverPart = new byte[8];
		in.readFully(serverPart);
		if (answer != version) {
			throw new IOException(host + ":" + port + " " + answer);
		}
		// 16 bytes: the client's 8, then the server's 8.
		credentials = new byte[clientPart.length + serverPart.length];
		System.arraycopy(clientPart, 0, credentials, 0, clientPart.length);
		System.arraycopy(serverPart, 0, credentials, clientPart.length, serverPart.length);
		socket.setSoTimeout(oldTimeout);
		logger.logInfo(getClass().getName(), host + ":" + port);
		return socket;
	}

	/**
	 * The random bytes exchanged by connect.
	 */
	public byte[] getCredentials() {
		return credentials;
	}
}
