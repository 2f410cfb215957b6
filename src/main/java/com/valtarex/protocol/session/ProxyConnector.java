package com.valtarex.protocol.session;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * Opens (or takes over) a session's connection to the console server and agrees on the
 * protocol version: the client writes its major and minor version (one byte each), the
 * server answers with its own, which getMajorVersion/getMinorVersion then give.
 * connect retries up to the session's retry count, retryDelay seconds apart;
 * connectThroughProxy goes through the proxy the JVM's ProxySelector picks for the server.
 */
public class ProxyConnector {

    protected final String host;
    protected final int port;
    protected final int retryDelay;
    protected final ClientSession session;
    protected int majorVersion;
    protected int minorVersion;

    public ProxyConnector(String host, int port, int retryDelay, ClientSession session) {
        this.host = host;
        this.port = port;
        this.retryDelay = retryDelay;
        this.session = session;
        // Starts with the session's versions; exchangeVersions replaces them with the server's.
        this.majorVersion = session.protocolMajor;
        this.minorVersion = session.protocolMinor;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /** Agrees on the version over a connection the host opened, and gives it back. */
    public Socket wrap(Socket socket) throws IOException {
        // With no Nagle delay, the two version bytes go out at once.
        socket.setTcpNoDelay(true);
        exchangeVersions(socket);
        return socket;
    }

    public Socket connect() throws IOException {
        return open(Proxy.NO_PROXY);
    }

    public Socket connectThroughProxy() throws IOException {
        // Only the first proxy selected is tried; an empty list connects directly.
        List proxies = ProxySelector.getDefault().select(URI.create("socket://" + host + ":" + port));
        return open(proxies.isEmpty() ? Proxy.NO_PROXY : (Proxy) proxies.get(0));
    }

    protected Socket open(Proxy proxy) throws IOException {
        IOException failure = null;
        // A retry count below 1 still makes one attempt.
        for (int attempt = 0; attempt < Math.max(1, session.retryCount); attempt++) {
            if (attempt > 0) {
                try {
                    // There is no delay before the first attempt: 3 attempts with retryDelay 5
                    // wait 10 seconds in all, plus the connect time.
                    Thread.sleep(retryDelay * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt stops the retries; the last failure is then thrown.
                    break;
                }
            }
            Socket socket = new Socket(proxy);
            try {
                // session.timeout is the connect timeout in milliseconds; 0 waits without limit.
                socket.connect(new InetSocketAddress(host, port), session.timeout);
                return wrap(socket);
            } catch (IOException e) {
                // A failed version exchange closes the socket too, before the next attempt.
                socket.close();
                failure = e;
            }
        }
        throw failure != null ? failure : new IOException(host);
    }

    protected void exchangeVersions(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(new byte[]{(byte) majorVersion, (byte) minorVersion});
        out.flush();
        InputStream in = socket.getInputStream();
        int major = in.read();
        int minor = in.read();
        // -1 from either read means the server closed before answering.
        if (major < 0 || minor < 0) {
            throw new EOFException();
        }
        // The server's versions are taken as they are, with no comparison to what was sent.
        majorVersion = major;
        minorVersion = minor;
    }
}
