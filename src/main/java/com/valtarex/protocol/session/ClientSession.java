/*
 * Runs the client side of a remote display session, either over a live socket or by replaying a
 * recorded file. The constructor builds a shared pixel buffer and points the colour decoders and
 * statistics listeners at it. The primary link is set up by connect, connectWith or loadFile, and
 * its primaryWriter carries the handshake and commands while a Receiver thread reads replies.
 * openConnection opens a second connection whose secondaryWriter and Sender thread carry the
 * connect request and sync state. disconnect stops the threads, then closes sockets, writers and
 * streams, while session properties go into a map and are fired to the registered listeners.
 */
package com.valtarex.protocol.session;

import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;
import com.valtarex.protocol.session.message.AckMessage;
import com.valtarex.protocol.session.message.ClientInfoMessage;
import com.valtarex.protocol.session.message.ConnectRequest;
import com.valtarex.protocol.session.message.FlagMessage;
import com.valtarex.protocol.session.message.HandshakeMessage;
import com.valtarex.protocol.session.message.LoginMessage;
import com.valtarex.protocol.session.message.Message;
import com.valtarex.protocol.session.message.ModeMessage;
import com.valtarex.protocol.session.message.PingMessage;
import com.valtarex.protocol.session.message.ResyncMessage;
import com.valtarex.protocol.session.message.ScreenSizeMessage;
import com.valtarex.protocol.session.message.SessionTimer;
import com.valtarex.protocol.session.message.SyncMessage;
import com.valtarex.protocol.session.message.SyncState;
import com.valtarex.protocol.session.message.TextMessage;
import com.valtarex.protocol.render.DisplayStats;
import com.valtarex.protocol.render.KeyboardStats;
import com.valtarex.render.Rgb16Decoder;
import com.valtarex.render.Rgb24Decoder;
import com.valtarex.video.buffer.AbstractSession;
import com.valtarex.video.buffer.DefaultPixelBuffer;
import com.valtarex.video.buffer.FrameInfo;
import com.valtarex.protocol.buffer.Modes;
import com.valtarex.video.buffer.ScreenInfo;
import com.valtarex.protocol.buffer.StatusHandler;
import com.valtarex.protocol.buffer.io.EmptyQueue;
import com.valtarex.protocol.buffer.io.MessageQueue;
import com.valtarex.protocol.buffer.io.MessageWriter;
import com.valtarex.protocol.buffer.io.Settings;
import com.valtarex.protocol.buffer.stream.ByteInputStream;
import com.valtarex.protocol.buffer.stream.EncryptedInputStream;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;

public class ClientSession extends AbstractSession {

    protected boolean active = true;
    protected boolean closing2 = false;
    protected OutputStream outputBuffer;
    /**
     * Shared by every session; the static initializer sets it false, and when true
     * initBufferedStreams wraps the second connection's input in an EncryptedInputStream.
     */
    public static boolean encrypted;
    public boolean fileLoaded = false;

    /**
     * Random id in the range 0 to 9,999,999, fixed per instance; both sendHandshake and
     * openConnection send it, so the two connections carry the same id.
     */
    protected int sessionId = new SecureRandom().nextInt(10000000);
    protected int sessionFlags = 0;
    protected Watchdog watchdog;
    protected Socket socket;
    protected Socket connectSocket;
    protected DataOutputStream dataOut;
    protected DataInputStream dataIn;

    protected DataOutputStream bufferedOut;
    protected DataInputStream bufferedIn;
    protected Receiver receiver;
    protected String username = "";
    protected String password = "";
    /**
     * Both defaults are overwritten with the remote port when connect is given a tunnelled socket;
     * openConnection dials secondaryPort.
     */
    protected int port = 2068;
    protected int secondaryPort = 8192;
    protected int timeout = 8000;
    protected Sender sender;
    protected boolean useProxy = false;
    protected int retryCount = 3;
    /**
     * flushQueue counts calls here and only acts once the count reaches pendingThreshold; with the
     * default threshold of 1 every call acts.
     */
    protected int pendingCount = 0;
    protected int pendingThreshold = 1;

    protected MessageWriter primaryWriter;
    protected MessageWriter secondaryWriter;

    /**
     * Starts as an EmptyQueue so the close calls in connectWith and resync have a queue to close;
     * those methods replace it with a MessageQueue, and disconnect sets it to null.
     */
    protected MessageQueue dataQueue = new EmptyQueue();

    protected int mode;
    /**
     * The version proposed to a ProxyConnector; openConnection and openSocket drop it to 2.33 when
     * the peer reports an older one, and the handshake's boolean is true only for major 0 or at
     * least 2.
     */
    protected int protocolMajor = 2;
    protected int protocolMinor = 34;

    /**
     * getScreenInfo returns keyboard and getFrameInfo returns pointer.
     */
    ScreenInfoImpl keyboard;
    FrameInfoImpl pointer;

    String host;

    /**
     * setState fires a property change only when this byte actually changes.
     */
    protected byte ledState = 0;

    protected StatusHandler statusHandler = new StatusHandlerImpl(this);

    protected HashMap sessionProperties = new HashMap();

    protected PropertyChangeSupport sessionListenerSupport;

    protected KeyState keyState = new KeyState(this);

    /**
     * loadFile may set this timer's interval from a recorded file's header.
     */
    protected SessionTimer pingTimer = new SessionTimer(this);
    protected SessionTimer ackTimer = new SessionTimer(this);
    protected int retryDelay = 5;

    protected boolean tunnelled = false;
    protected boolean closed = false;
    protected String proxyHost = null;
    protected String proxyUser = null;
    protected String loginName;

    protected boolean connected = false;
    protected AppLogger logFactory = TextLogger.getInstance();
    protected DisplayStats displayStats = new DisplayStats();
    protected KeyboardStats keyboardStats = new KeyboardStats();
    protected Rgb16Decoder rgb16Decoder = new Rgb16Decoder();
    protected Rgb24Decoder rgb24Decoder = new Rgb24Decoder();
    protected VideoSettings videoSettings = new VideoSettings();
    /**
     * Serves both as the monitor flushQueue locks and as the message it sends.
     */
    protected SyncState syncLock = new SyncState(0);
    protected PrintStream debugStream;
    protected SessionEventListener sessionListener;
    /**
     * Static and shared; when true, several methods take their alternate branches, such as
     * sendCommand also building a FlagMessage for a ping.
     */
    public static boolean debugMode;

    public ClientSession(Component component) {

        super();
        boolean debug = debugMode;
        try {
            try {
                String debugFileName = System.getProperty(strings2[18]);
                if (debugFileName != null && !debugFileName.equalsIgnoreCase("")) {
                    File debugFile = new File(debugFileName);
                    // FileOutputStream creates or truncates the named file; release closes this
                    // stream.
                    this.debugStream = new PrintStream(new FileOutputStream(debugFile));
                    System.out.println(strings2[17] + debugFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                // the debug output file is optional
            }
            // The buffer must exist before the setSource calls below, which point every decoder
            // and statistics object at this same instance.
            this.source = new DefaultPixelBuffer();
            this.transport = new SessionTransport(this);
            this.sessionListenerSupport = new PropertyChangeSupport(this);
            this.setProperty(strings2[3], strings2[20]);
            this.pointer = new FrameInfoImpl(this);
            this.keyboard = new ScreenInfoImpl(this);
            this.addListener(rgb24Decoder);
            this.addListener(rgb16Decoder);
            this.addListener(displayStats);
            this.addListener(keyboardStats);
            this.addListener(videoSettings);
            this.displayStats.setSource(this.source);
            this.rgb16Decoder.setSource(this.source);
            this.rgb24Decoder.setSource(this.source);
            this.keyboardStats.setSource(this.source);
            // With an empty key no lookup is made, since System.getProperty rejects an empty key
            // with an IllegalArgumentException.
            String prop = strings2[19].length() == 0 ? null : System.getProperty(strings2[19]);
            // Auto flush is turned on only when the property is present and its value is empty.
            if (prop != null && prop.equalsIgnoreCase("")) {
                source.setAutoFlush(true);
            }
        } catch (Exception e) {
            // Setup failures are rethrown unchecked with their message and cause, so the
            // constructor declares no exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }
        if (Settings.enabled) {
            debugMode = !debug;
        }
    }

    @Override
    public void release() {
        // The transport is closed before its reference is dropped; once it is null, later calls
        // that reach transport, such as openConnection or disconnect in file mode, can no longer
        // use it.
        this.transport.close();
        if (this.debugStream != null) {
            this.debugStream.close();
        }
        this.rgb16Decoder = null;
        this.rgb24Decoder = null;
        this.displayStats = null;
        this.keyboardStats = null;
        this.videoSettings = null;
        this.transport = null;
        super.release();
    }

    public DisplayStats getDisplayStats() {
        return displayStats;
    }

    public KeyboardStats getKeyboardStats() {
        return keyboardStats;
    }

    public Rgb16Decoder getRgb16Decoder() {
        return rgb16Decoder;
    }

    public Rgb24Decoder getRgb24Decoder() {
        return rgb24Decoder;
    }

    public void setUseProxy(boolean val) {
        this.useProxy = val;
    }

    public void setRetryCount(int val) {
        this.retryCount = val;
    }

    public void addSessionListener(SessionListener val) {
        sessionListenerSupport.addPropertyChangeListener(val);
    }

    public void putProperty(String name, Object val) {
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null, so storing the same value twice notifies listeners once.
        Object old = this.sessionProperties.put(name, val);
        sessionListenerSupport.firePropertyChange(name, old, val);
    }

    public void putPropertyAndFire(String name, Object val) {
        // Behaves exactly like putProperty: the value is stored, then a change event is fired.
        Object old = this.sessionProperties.put(name, val);
        sessionListenerSupport.firePropertyChange(name, old, val);
    }

    public byte getState() {
        return ledState;
    }

    public void setState(byte state) {
        if (ledState != state) {
            ledState = state;
            // The byte is boxed so listeners receive it as the new property value.
            this.putPropertyAndFire(strings2[33], new Byte(ledState));
        }
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Used by loadFile for playback; the Receiver starts before the handshake goes out so replies
     * are read from the start, and this handshake carries only credentials and flags, without the
     * size or session id that sendHandshake adds.
     */
    protected void initStreams(InputStream in, OutputStream out) throws IOException {
        this.dataIn = new DataInputStream(in);
        this.dataOut = new DataOutputStream(out);
        this.primaryWriter = new StreamWriter(this, this, this.dataOut);
        this.receiver = new Receiver(this);
        receiver.start();
        HandshakeMessage handshake = new HandshakeMessage(this.protocolMajor == 0 || this.protocolMajor >= 2);
        handshake.setCredentials(this.username, this.password);
        handshake.setFlags(0);
        this.getWriter().send(handshake);
        this.notifySessionStarted();
    }

    public void connect(Socket socket, int width, int height, boolean tunnelled, boolean shareDesk) throws Exception {
        // A null socket fails at once with an unchecked exception rather than the status update
        // used for I/O errors.
        if (socket == null) {
            throw new RuntimeException(strings2[16]);
        }
        try {
            this.tunnelled = tunnelled;
            Socket proxySocket = socket;
            // For a tunnelled socket, the peer's address and port are kept for openConnection, and
            // the socket is wrapped by a ProxyConnector before use.
            if (tunnelled) {
                this.host = socket.getInetAddress().getHostAddress();
                this.port = socket.getPort();
                this.secondaryPort = socket.getPort();
                ProxyConnector proxy = new ProxyConnector(this.host, this.port, retryDelay, this);
                proxySocket = proxy.wrap(socket);
            }
            connectWith(proxySocket, width, height, shareDesk);
        } catch (ConnectException e) {
            e.printStackTrace();
            this.setProperty(strings2[3], strings2[9]);
        } catch (IOException e) {
            e.printStackTrace();
            this.setProperty(strings2[3], strings2[9]);
        }
    }

    public void connectWith(Socket socket, int width, int height, boolean shareDesk) throws Exception {
        try {
            this.setProperty(strings2[3], strings2[26]);
            this.socket = socket;
            // The field is a DataInputStream, so ByteInputStream must extend it; the next line
            // wraps that stream in a further DataInputStream.
            this.dataIn = new ByteInputStream(this.socket.getInputStream(), null);
            this.dataIn = new DataInputStream(dataIn);

            // Output is buffered, so bytes reach the socket only when the stream is flushed.
            this.dataOut = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            this.primaryWriter = new SocketWriter(this, this, this.dataOut);
            // The old queue is closed before a new one is bound to the fresh output stream.
            if (this.dataQueue != null) {
                this.dataQueue.close();
            }

            this.dataQueue = new MessageQueue(this, this.dataOut, 10, -1);

            // The previous Receiver is shut down before a new one starts, so only one reader works
            // on the current input.
            if (receiver != null) {
                receiver.shutdown();
            }
            this.receiver = new Receiver(this);
            receiver.start();
        } catch (ConnectException e) {
            e.printStackTrace();
            this.setProperty(strings2[3], strings2[9]);
        }
        sendHandshake(width, height, shareDesk);
    }

    public void sendHandshake(int width, int height, boolean shareDesk) throws IOException, Exception {
        try {
            // With the default major version 2 the flag is true; a negotiated major version of 1
            // would make it false.
            HandshakeMessage handshake = new HandshakeMessage(this.protocolMajor == 0 || this.protocolMajor >= 2);
            handshake.setCredentials(this.username, this.password);
            handshake.setFlags(0);
            handshake.setWidth(width);
            handshake.setHeight(height);
            handshake.setSessionId(sessionId);
            // This second setFlags call overrides the one above, giving 1 when the desk is shared
            // and 0 otherwise.
            handshake.setFlags(shareDesk ? 1 : 0);
            this.getWriter().send(handshake);
        } catch (Exception e) {
            e.printStackTrace();
            this.setProperty(strings2[3], strings2[9]);
            // After a failed send the session is torn down, and only the message survives in the
            // IOException; the original cause is not attached.
            disconnect();
            throw new IOException(e.getMessage());
        }
    }

    public void loadFile(File file) throws IOException {
        boolean debug = debugMode;
        try {
            // Set before anything is read, so openConnection and flushQueue treat the session as
            // playback even if parsing fails below.
            this.fileLoaded = true;
            InputStream fileInput = new FileInputStream(file);
            // an unnamed output goes nowhere: what a recorded session sends is not kept
            OutputStream fileOutput = strings2[29].length() < 3 ? new ByteArrayOutputStream() : new FileOutputStream(File.createTempFile(strings2[29], strings2[30]));
            this.dataOut = new DataOutputStream(strings2[27].length() == 0 ? fileOutput : new FileOutputStream(strings2[27]));
            int readByte = fileInput.read();
            // A recording starts with the bytes 'D', 'V', 'C'; otherwise the file is treated as
            // raw stream data.
            if (readByte == 'D') {
                readByte = fileInput.read();
                if (readByte == 'V') {
                    readByte = fileInput.read();
                    if (readByte == 'C') {
                        StringBuffer content = new StringBuffer();
                        // the header text runs up to a ":END" marker, at most 1024 characters
                        while (true) {
                            readHeader:
                            {
                                if (content.length() < 1024) {
                                    int ch = fileInput.read();
                                    // A ':' starts a possible end marker; when a later character
                                    // does not match, the characters read so far are put back into
                                    // the header text, so ":EX" adds ':', 'E', 'X'.
                                    if (ch == ':') {
                                        // Because the character after ':' is consumed here, a
                                        // sequence such as "::END" is not seen as the marker.
                                        int ch1 = fileInput.read();
                                        matchEnd:
                                        {
                                            if (ch1 != 'E') {
                                                content.append((char) ch).append((char) ch1);
                                                if (!debug) {
                                                    break matchEnd;
                                                }
                                            }
                                            int ch2 = fileInput.read();
                                            if (ch2 != 'N') {
                                                content.append((char) ch).append((char) ch1).append((char) ch2);
                                                if (!debug) {
                                                    break matchEnd;
                                                }
                                            }
                                            int ch3 = fileInput.read();
                                            if (ch3 == 'D') {
                                                break readHeader;
                                            }
                                            content.append((char) ch).append((char) ch1).append((char) ch2)
                                                    .append((char) ch3);
                                        }
                                        if (debug) {
                                            content.append((char) ch);
                                        }
                                    } else {
                                        content.append((char) ch);
                                    }
                                    if (!debug) {
                                        continue;
                                    }
                                }
                            }
                            this.getLogger().writeLine(strings2[32] + content.toString());
                            // Reaching 1024 characters means no end marker was found, so both
                            // streams are closed and loading fails.
                            if (content.length() >= 1024) {
                                fileInput.close();
                                this.dataOut.close();
                                throw new IOException(strings2[31]);
                            }
                            // The search is case-insensitive because the header is lowercased
                            // first.
                            String line = content.toString().toLowerCase();
                            int pos = line.indexOf(strings2[28]);
                            // The length check is needed because indexOf with an empty string
                            // returns 0 and would always match.
                            if (pos != -1 && strings2[28].length() > 0) {
                                // The value starts seven characters after the keyword's position
                                // and must end with a space; with a match at 10 and text "60 "
                                // from 17, the interval becomes 60, and a value at the very end of
                                // the header is ignored.
                                int pos2 = line.indexOf(" ", pos + 7);
                                if (pos2 != -1) {
                                    String intval = line.substring(pos + 7, pos2).trim();
                                    // If the value is not a number, the trace is printed and the
                                    // interval falls back to 1.
                                    int interval = 1;

                                    try {
                                        interval = Integer.parseInt(intval);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    this.pingTimer.setInterval(interval);
                                }
                            }
                            if (debug) {
                                break;
                            }
                            // The stream is already past the header, so playback starts with the
                            // data after the ":END" marker.
                            this.initStreams(fileInput, fileOutput);
                            return;
                        }
                    }
                }
            }
            // The magic check consumed up to three bytes, so the file is reopened to play it from
            // its first byte.
            fileInput.close();
            fileInput = new FileInputStream(file);
            this.initStreams(fileInput, fileOutput);
        } catch (IOException e) {
            // IOExceptions pass through unchanged; any other failure is wrapped, keeping only its
            // message.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public void logError(Throwable e) {
        e.printStackTrace();
    }

    public void startWatchdog() {
        // Each call creates and starts a new Watchdog; disconnect shuts down only the most recent
        // one.
        this.watchdog = new Watchdog(this);
        watchdog.start();
    }

    public void resync() throws IOException {
        // The three messages go out on the primary writer in this order: flag, a fixed 1024 by 768
        // size, then the resync request; primaryWriter must already exist.
        this.setProperty(strings2[3], strings2[2]);
        FlagMessage flags = new FlagMessage(true);
        primaryWriter.send(flags);
        ScreenSizeMessage size = new ScreenSizeMessage(1024, 768);
        primaryWriter.send(size);
        ResyncMessage resync = new ResyncMessage();
        primaryWriter.send(resync);
        this.notifySessionStarted();
        if (this.dataQueue != null) {
            this.dataQueue.close();
        }
        // The new queue writes to whatever dataOut is current, so resync must follow the
        // connection setup that created it.
        this.dataQueue = new MessageQueue(this, this.dataOut, 10, -1);
    }

    public void openConnection() throws Exception {
        boolean debug = ClientSession.debugMode;
        // In playback there is no second connection, so nothing is opened.
        if (!this.fileLoaded) {
            socketSetup:
            {
                if (tunnelled) {
                    ProxyConnector connector = new ProxyConnector(this.host, this.secondaryPort, retryDelay, this);
                    connector.setMajorVersion(this.protocolMajor);
                    connector.setMinorVersion(this.protocolMinor);
                    this.connectSocket = connector.connect();
                    // Fallback example: a peer reporting 2.30 is below 2.34, so 2.33 is used; a
                    // peer reporting 3.0 is adopted as is.
                    if (connector.getMajorVersion() < this.protocolMajor || (connector.getMajorVersion() == this.protocolMajor && connector.getMinorVersion() < this.protocolMinor)) {
                        this.protocolMajor = 2;
                        this.protocolMinor = 33;
                    } else {
                        this.protocolMajor = connector.getMajorVersion();
                        this.protocolMinor = connector.getMinorVersion();
                        if (debug) {
                            this.protocolMajor = 2;
                            this.protocolMinor = 33;
                        }
                    }
                    // a tunnelled socket keeps its own socket options
                    if (!debug) {
                        // The tunnel socket skips the TCP options set below.
                        break socketSetup;
                    }
                }
                if (useProxy) {
                    this.connectSocket = this.openSocket(this.host, this.secondaryPort, false);
                }
                if (!useProxy || debug) {
                    this.connectSocket = new Socket(this.host, this.secondaryPort);
                }
                // Nagle's delay is turned off so small messages go out at once, and the receive
                // buffer is set to 32 KB.
                this.connectSocket.setTcpNoDelay(true);
                this.connectSocket.setReceiveBufferSize(32768);
            }
            // Read timeout in milliseconds, 30000 by default; an Integer is used as is and any
            // other value is trimmed and parsed, so " 5000 " gives 5000, while a bad value is
            // logged and the default kept.
            Object timeout = this.getProperty(strings2[24]);
            int val = 30000;
            if (timeout != null) {
                try {

                    if (timeout instanceof Integer) {
                        val = (Integer) timeout;
                    } else {
                        val = new Integer(timeout.toString().trim());
                    }
                } catch (NumberFormatException e) {
                    this.logInfo(strings2[4], strings2[22] + timeout.toString() + "");
                }
            }
            this.connectSocket.setSoTimeout(val);
            // This creates secondaryWriter and starts the Sender, so it must run before the
            // request is sent below.
            this.initBufferedStreams(this.connectSocket.getInputStream(), this.connectSocket.getOutputStream());
            ConnectRequest request = new ConnectRequest();
            request.setSessionId(this.sessionId);
            request.setSessionFlags(this.sessionFlags);
            if (this.getLogger().isEnabled()) {
                byte[] bytes = request.toBytes();
                this.logInfo(strings2[4], strings2[23] + this.sessionId);
                // The length checks keep the byte dumps within the encoded request.
                if (bytes.length > 3) {
                    this.logInfo(strings2[4], strings2[23] + bytes[0] + strings2[21] + bytes[1] + strings2[21] + bytes[2] + strings2[21] + bytes[3]);
                }
                this.logInfo(strings2[4], strings2[25] + this.sessionFlags);
                if (bytes.length > 7) {
                    this.logInfo(strings2[4], strings2[25] + bytes[4] + strings2[21] + bytes[5] + strings2[21] + bytes[6] + strings2[21] + bytes[7]);
                }
            }
            // The request is sent while holding the session's monitor, so it does not interleave
            // with other code that locks this session.
            synchronized (this) {
                this.secondaryWriter.send(request);
            }
            // The transport starts only after the connect request has been handed to the writer.
            this.transport.start();
        }
    }

    public void disconnect() throws IOException {
        // In playback the transport mode is reset to 0 before anything is torn down.
        if (this.fileLoaded) {
            System.out.println(strings2[11]);
            this.transport.setMode(0);
            System.out.println(strings2[12]);
        }
        this.getLogger().writeLine(strings2[10]);
        // Threads are stopped first, so no reader or sender is using a socket or writer while
        // those are closed below.
        if (watchdog != null) {
            this.watchdog.shutdown();
            this.watchdog = null;
        }
        if (receiver != null) {
            this.receiver.shutdown();
            this.receiver = null;
        }
        if (sender != null) {
            this.sender.shutdown();
            this.sender = null;
        }
        if (this.transport != null) {
            this.transport.close();
        }
        // Sockets, queue and writers are set to null after closing, so a repeated call skips them
        // and getWriter returns null afterwards.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        if (this.connectSocket != null) {
            this.connectSocket.close();
            this.connectSocket = null;
        }
        if (this.dataQueue != null) {
            this.dataQueue.close();
            this.dataQueue = null;
        }
        if (this.primaryWriter != null) {
            this.primaryWriter.close();
            this.primaryWriter = null;
        }
        if (this.secondaryWriter != null) {
            this.secondaryWriter.close();
            this.secondaryWriter = null;
        }
        if (this.dataIn != null) {
            this.dataIn.close();
        }
        if (bufferedIn != null) {
            this.bufferedIn.close();
        }
        if (settings != null) {
            this.settings.close();
        }
        // Listeners are told only after every resource has been released.
        this.notifyConnectionClosed();
    }

    void initBufferedStreams(InputStream in, OutputStream out) throws Exception {
        // The encrypting wrapper goes around the raw input, beneath the buffering added below.
        if (encrypted) {
            EncryptedInputStream encryptedIs = new EncryptedInputStream(in);
            encryptedIs.setOutput(outputBuffer);
            in = encryptedIs;
        }

        this.bufferedOut = new DataOutputStream(new BufferedOutputStream(out));
        this.bufferedIn = new DataInputStream(new BufferedInputStream(in));
        this.secondaryWriter = new SecondaryWriter(this, this, this.bufferedOut);
        this.sender = new Sender(this);
        // The Sender starts last, after secondaryWriter and both streams exist.
        this.sender.start();
    }

    public void flushQueue() {
        boolean debug = ClientSession.debugMode;
        try {
            synchronized (this.syncLock) {
                // All counting and sending happen under syncLock, so concurrent callers cannot
                // lose increments or send the state twice for one batch.
                this.pendingCount++;
                if (this.pendingCount >= this.pendingThreshold) {
                    sendState:
                    {
                        // When the state reports ready, only the count is recorded and nothing is
                        // sent.
                        if (this.syncLock.isReady()) {
                            this.syncLock.setReadyCount(this.pendingCount);
                            if (!debug) {
                                break sendState;
                            }
                        }
                        this.syncLock.setPendingCount(this.pendingCount);
                        // In playback nothing is sent; otherwise the state goes to the secondary
                        // writer if it exists, else to the primary one.
                        if (!this.fileLoaded) {
                            if (this.secondaryWriter != null) {
                                this.secondaryWriter.send(this.syncLock);
                                if (!debug) {
                                    break sendState;
                                }
                            }
                            if (this.primaryWriter != null) {
                                this.primaryWriter.send(this.syncLock);
                            }
                        }
                    }
                    // The count is reset after each batch, whether or not anything was sent.
                    this.pendingCount = 0;
                }
            }
        } catch (Exception e) {
            // Failures are printed, not thrown, so callers never see a send error from here.
            e.printStackTrace();
        }
    }

    public void notifyEvent(int code, int severity, String msg) {
        // With no listener set, the event is dropped.
        if (this.sessionListener != null) {
            this.sessionListener.onEvent(code, severity, msg);
        }
    }

    private Socket openSocket(String ip, int port, boolean hasConnectCommand) throws Exception {
        ProxyConnector connector = new ProxyConnector(ip, port, retryDelay, this);
        connector.setMajorVersion(this.protocolMajor);
        connector.setMinorVersion(this.protocolMinor);
        Socket socket = connector.connectThroughProxy();
        // Same version rule as the tunnelled path in openConnection: an older peer forces 2.33,
        // otherwise the peer's version is adopted.
        if (connector.getMajorVersion() < this.protocolMajor || (connector.getMajorVersion() == this.protocolMajor && connector.getMinorVersion() < this.protocolMinor)) {
            this.protocolMajor = 2;
            this.protocolMinor = 33;
        } else {
            this.protocolMajor = connector.getMajorVersion();
            this.protocolMinor = connector.getMinorVersion();
            if (debugMode) {
                this.protocolMajor = 2;
                this.protocolMinor = 33;
            }
        }
        return socket;
    }

    public void setSessionFlags(int flags) {
        this.sessionFlags = flags;
    }

    @Override
    public FrameInfo getFrameInfo() {
        return this.pointer;
    }

    @Override
    public ScreenInfo getScreenInfo() {
        return this.keyboard;
    }

    public void sendSync() {
        // Requires an open primary link; unlike connect and sendPing, there is no null check on
        // the writer.
        this.getWriter().send(new SyncMessage());
    }

    public MessageQueue getDataQueue() {
        return this.dataQueue;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public MessageWriter getWriter() {
        // Null until a connect, connectWith or loadFile call has run, and null again after
        // disconnect.
        return this.primaryWriter;
    }

    public void logInfo(String val) {
        this.getLogger().writeLine(strings2[15] + val);
    }

    public void logInfo(String header, String val) {
        this.getLogger().writeLine(header + strings2[14] + val);
    }

    public void logException(String header, String msg, Throwable e) {
        this.getLogger().writeLine(header + strings2[14] + msg);
        e.printStackTrace();
    }

    @Override
    public void connect() throws IOException {
        this.getLogger().writeLine(strings2[13]);
        MessageWriter writer = this.getWriter();
        // Without a writer, only the log line is produced and nothing is sent.
        if (writer != null) {
            writer.send(new AckMessage());
        }
    }

    public void sendPing(int seq) {
        this.getLogger().writeLine(strings2[0] + seq + strings2[1]);
        MessageWriter writer = this.getWriter();
        if (writer != null) {
            writer.send(new PingMessage(seq));
        }
    }

    @Override
    public int sendCommand(int cmd, Object first, Object second) throws IOException {
        boolean debug = ClientSession.debugMode;
        int result = 0;
        try {
            Message msg = null;

            switch (cmd) {
                case 1:
                    // With no login name the login message is skipped and the caller gets 1.
                    if (this.loginName == null) {
                        this.getLogger().writeLine(strings2[6]);
                        result = 1;
                        if (!debug) {
                            break;
                        }
                    }
                    msg = new LoginMessage();
                    ((LoginMessage) msg).setLoginName(this.loginName);
                    ((LoginMessage) msg).setPassword(first);
                    break;
                case 2:
                    msg = new TextMessage();
                    ((TextMessage) msg).setText(first);
                    // The text is also stored as a session property, so listeners see it.
                    this.setProperty(strings2[5], first);
                    break;
                case 3:
                    msg = new ModeMessage();
                    ((ModeMessage) msg).setEnabled(first.equals(Modes.DEFAULT));
                    ((ModeMessage) msg).setValue(((Integer) second).intValue());
                    break;
                case 4:
                    msg = new ClientInfoMessage();
                    break;
                case 5:
                    // The first argument must be an Integer here; the ping is sent directly
                    // through sendPing.
                    this.sendPing((Integer) first);
                    if (debug) {
                        msg = new FlagMessage((Boolean) first);
                    }
                    break;
                case 6:
                    msg = new FlagMessage((Boolean) first);
                    break;
                default:
                    this.getLogger().logInfo(strings2[4], strings2[8] + cmd);
            }

            if (msg != null && this.getWriter() != null) {
                this.getWriter().send(msg);
            }
            return result;
        } catch (Throwable ex) {
            throw new IOException(strings2[7] + ex.getMessage());
        }
    }

    public VideoSettings getProtocolSettings() {
        return this.videoSettings;
    }

    @Override
    public StatusHandler getStatusHandler() {
        return statusHandler;
    }

    public void fireTemporaryCredentials(String name, String password) {
        boolean debug = debugMode;
        PropertyChangeListener[] array = sessionListenerSupport.getPropertyChangeListeners();
        for (int i = 0; i < array.length; i++) {
            ((SessionListener) array[i]).temporaryCredentialsReceived(name, password);
            if (debug) {
                return;
            }
        }
    }

    /**
     * Filled once at class load; entries are looked up by index as property keys and log text.
     */
    private final static String[] strings2;

    static {
        String[] data = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // Each entry is decoded once here, and encrypted starts out false for all sessions.
        for (int index = 0; index < data.length; index++) {
            data[index] = decode(data[index]);
        }
        strings2 = data;
        encrypted = false;
    }

    // each character is XOR-masked with a key picked by its position
    private static String decode(String value) {
        // XOR is its own inverse, so applying the same position keys twice gives back the input.
        char[] work = value.toCharArray();
        int length = work.length;
        for (int i = 0; length > i; i++) {
            // The key depends only on the position modulo 5, so positions 0, 5 and 10 all use the
            // same key.
            work[i] = (char) (work[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 4 : 120 : 63 : 60 : 74));
        }
        // Interning returns one shared instance for equal decoded strings.
        return new String(work).intern();
    }
}
