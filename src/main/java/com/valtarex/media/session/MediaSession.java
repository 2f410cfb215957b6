/*
 * Drives a media connection from the client side. The constructor configures the logger and
 * timeout from system properties. start builds a Connection and wires a SessionEventBridge and the
 * DeviceManager to it, and open hands that connection its streams and starts its threads. After
 * that, the control and query methods forward to the connection only while it exists, and the
 * notify methods pass each event to the registered MediaListener objects in the order they were
 * added. Uploads and downloads run on their own UploadThread or DownloadThread, so uploadFile and
 * downloadFile return before the transfer ends; open must follow start, and after close the
 * forwarding methods do nothing.
 */
package com.valtarex.media.session;

import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;
import com.valtarex.device.DeviceHost;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.FileRequest;
import com.valtarex.device.TransferRequest;
import com.valtarex.device.media.MediaListener;
import com.valtarex.device.media.SessionListener;
import com.valtarex.link.Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * MediaSession handles the connection for media (virtual media) between the
 * client and the server.<br>
 * 
 * The session also starts the upload and download of files.<br>
 * 
 * A listener can be registered with this class to accept events generated from
 * the session.
 */
public class MediaSession implements SessionListener {

    /**
     * Created by start and set back to null by close; every forwarding method checks it for null
     * before use.
     */
    protected Connection session;
    /**
     * Raw list that the notify methods cast element by element to MediaListener, so only
     * addListener should put entries into it.
     */
    protected ArrayList listeners;
    /**
     * Registered on the connection by start; it turns connection callbacks into calls on this
     * session's notify methods.
     */
    protected SessionEventBridge callbacks;
    /**
     * The device manager attached to the connection of this session.
     */
    protected DeviceManager transferManager;

    /**
     * Milliseconds, 60000 by default; the constructor reads its property in seconds and multiplies
     * by 1000.
     */
    protected long timeout;

    /**
     * Handed to the connection in start and used for the upload, download and session-created log
     * lines.
     */
    protected AppLogger logger;

    /**
     * Static, so one value is shared by every session and by SessionEventBridge and SessionWaiter,
     * which read or increment it.
     */
    public static int skipFlag = 0;

    /**
     * Creates a session using the given device manager. The logging level, log
     * file, echo and console output and the timeout are read from system
     * properties.
     * 
     * @param manager the device manager used by this session.
     */
    public MediaSession(DeviceManager manager) {
        this.listeners = new ArrayList();
        this.timeout = 60000;
        this.logger = TextLogger.getInstance();

        this.transferManager = manager;
        // Stays 0 unless the level property parses, and below it decides whether a log file is
        // created.
        int level = 0;
        // The labelled do-while(false) block exists only so the level-0 case can leave it with
        // break.
        s1: do {
            // initialize the logger
            String loggerLevelStr = strings[21].length() == 0 ? null : System.getProperty(strings[21]);
            if (loggerLevelStr != null) {
                loggerLevelStr = loggerLevelStr.trim();
                try {
                    level = Integer.parseInt(loggerLevelStr);
                    // The parsed number indexes this array: 0 is OFF and 7 is FINEST, so for
                    // example 3 selects INFO.
                    Level[] levels = {Level.OFF, Level.SEVERE, Level.WARNING,
                            Level.INFO, Level.CONFIG, Level.FINE, Level.FINER,
                            Level.FINEST};
                    if (level == 0) {
                        logger.setLevel(Level.OFF);
                        if (skipFlag == 0)
                            break s1;
                    }
                    // Values outside 1 to 7 leave the logger's level as it was, but level keeps
                    // the parsed number, so a level of 8 still enables the log file below.
                    if (0 < level && level < levels.length) {
                        logger.setLevel(levels[level]);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric level is only reported; level stays 0, so no log file is made.
                    System.out.println(strings[15]);
                }
            }
        } while (false);
        try {
            // create temp file in user specified dir
            String logdir = strings[10].length() == 0 ? null : System.getProperty(strings[10]);
            // A log file is made only when a directory is given and the parsed level is above 0.
            if (logdir != null && level > 0) {
                File fDir = new File(logdir);
                // createTempFile puts a unique part between prefix and suffix, so each run writes
                // a new file instead of overwriting an old one.
                File logFile = File
                        .createTempFile(strings[12], strings[18], fDir);
                System.out.println(strings[11] + logFile.getAbsolutePath());
                // The stream is not closed here, and the cast below needs TextLogger.getInstance
                // to have returned a TextLogger, or a ClassCastException escapes the constructor.
                PrintStream ps = new PrintStream(new FileOutputStream(logFile));
                ((TextLogger) logger).setStream(ps);
            }
        } catch (IOException e) {
            // A failure to create the log file is printed but does not stop construction.
            System.out.println(strings[20] + e.getMessage());
            e.printStackTrace();
        }
        
        // After trimming, a value equal to the table entry, ignoring case, or an empty value
        // enables the logger; any other value leaves it unchanged.
        String echoText = strings[22].length() == 0 ? null : System.getProperty(strings[22]);
        if(echoText!=null) {
        	echoText = echoText.trim();
        	if(echoText.equalsIgnoreCase(strings[13])||
        			echoText.equalsIgnoreCase("") ) {
        			logger.setEnabled(true);
        	}
        } 
        // Matched the same way as the echo property, but here an unmatched value explicitly turns
        // console echo off.
        String consoleText = strings[16].length() == 0 ? null : System.getProperty(strings[16]);
        if (consoleText != null) {
            consoleText = consoleText.trim();
            if (consoleText.equalsIgnoreCase(strings[13])
                    || consoleText.equalsIgnoreCase("")) {
                logger.setEchoToConsole(true);
                if(skipFlag != 0) logger.setEchoToConsole(false);
            } else {
                logger.setEchoToConsole(false);
            }
        }
      
        // Unlike the other properties this one is not trimmed, so "30" gives 30000 ms, while " 30"
        // fails to parse and keeps the 60000 default; the resulting timeout is printed in both
        // cases.
        String timeoutString = strings[9].length() == 0 ? null : System.getProperty(strings[9],
                null);
        if (timeoutString != null) {
            try {
                timeout = Integer.parseInt(timeoutString);
                timeout = timeout * 1000;
            } catch (java.lang.NumberFormatException nfe) {
                System.err.println(strings[17] + timeoutString
                        + strings[19]);
            }
            System.out.println(strings[14] + timeout);
        }
    }

    /**
     * Creates a session with a new device manager without reading any system
     * properties.<br>
     * 
     * Call <code>start</code> to create the connection of the session.
     */
    public MediaSession() {
        this.listeners = new ArrayList();
        this.timeout = 60000;
        this.logger = TextLogger.getInstance();
        this.transferManager = new DeviceManager();
    }

    /**
     * Gets the connection object
     * {@link com.valtarex.link.Connection Connection} used by this session.
     * 
     * @return the connection of this session.
     */
    public DeviceHost getSession() {
        // Null before start and after close.
        return session;
    }

    /**
     * Adds a media listener to this session. The listener will received media
     * events generated from this session.
     * 
     * @param l the listener to receive media events.
     */
    public void addListener(MediaListener l) {
        // Duplicates are not checked, so a listener added twice receives every event twice.
        listeners.add(l);
    }

    /**
     * Returns the timeout period for the session.
     * 
     * @return the timeout period in milliseconds.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Each call builds a fresh Connection and bridge and replaces any earlier connection without
     * shutting it down. The device manager becomes the connection's host-side handler before
     * listeners are told.
     */
    public void start() {

        session = new Connection();
        if (logger != null) {
            session.setLogger(logger);
        }
        callbacks = new SessionEventBridge(this);
        session.addListener(callbacks);

        transferManager.setHost(session);
        session.setHandler(transferManager);
        // Listeners hear sessionCreated after all wiring is done, but the connection has no
        // streams until open is called.
        notifySessionCreated();

    }

    /**
     * There is no null check, so calling this before start throws NullPointerException.
     */
    public void open(DataInputStream in, DataOutputStream out)
            throws IOException {
        session.setStreams(in, out);
        // The streams are set first so the threads have something to read and write when they
        // start.
        session.startThreads();
    }

    /**
     * Closes this session and shuts down its connection.
     */
    public void close() {
        // Clearing the field makes a second close harmless and turns every forwarding method into
        // a no-op.
        if (session != null) {
            session.shutdown();
            session = null;
        }
    }

    /**
     * Sends a data packet over the connection if the session is open.
     * 
     * @return always 0.
     */
    public int transmit(FileRequest local, TransferRequest remote,
            boolean readOnly) throws IOException {
        // With no connection nothing is sent and 0 is still returned, so the result cannot tell
        // the two cases apart.
        if (session != null) {
            session.sendDataPacket(local, remote, readOnly);
        }
        return 0;
    }

    public void send(TransferRequest data) {
        if (session != null) {
            // With no connection the control data is dropped without any error.
            session.sendControl(data);
        }
    }

    public void scanRemoteDevices() throws IOException {
        if (session != null) {
            session.scanRemoteDevices();
        }
    }

    /**
     * Gets the list of the server's remote drives.
     * 
     * @return the list of remote drives, or null without a connection.
     */
    public List getRemoteDevices() {
        if (session != null) {
            return session.getDevices().listDevices();
        }
        return null;
    }

    /**
     * Returns 0 without a connection, the same value as a connection with no removable drives.
     */
    public int getRemovableCount() {
        if (session != null) {
            return session.getDevices().getRemovableCount();
        }
        return 0;
    }

    /**
     * Gets the number of remote CD drives.
     */
    public int getCdCount() {

        // As with the removable count, 0 is returned both without a connection and when no CD
        // drives exist.
        if (session != null) {
            return session.getDevices().getCdCount();
        }
        return 0;
    }

    public DeviceManager getTransferManager() {
        return transferManager;
    }

    /**
     * Every notify method calls listeners on the caller's thread in the order they were added, and
     * an exception from one listener stops the rest.
     */
    public void notifyError(int errorCode, String message, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).notifyError(errorCode, message, data);
            if (skipFlag != 0)
                break;

        }
    }

    public void notifySessionCreated() {
        // Called from start, so this line is logged once per connection that is built.
        getLogger().logInfo(strings[5],
                strings[7]);
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).sessionCreated(this);
            if (skipFlag != 0)
                break;

        }
    }

    /**
     * SessionEventBridge calls this with a state of 0, 1 or 2 derived from the port status.
     */
    public void notifyLoginResponse(int responseCode) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).loginResponse(responseCode);
            if (skipFlag != 0)
                break;

        }
    }

    public void notifyImageListUpdated() {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).imageListUpdated();
            if (skipFlag != 0)
                break;

        }
    }

    /**
     * The bridge passes the code of a transfer callback in as imageIndex.
     */
    public void notifyImageSpaceUpdated(int imageIndex, long free, long total) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).imageSpaceUpdated(imageIndex, free,
                    total);
            if (skipFlag != 0)
                break;

        }
    }

    public void notifyUploadProgress(int imageIndex, long position, long length) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).uploadProgress(imageIndex,
                    position, length);
            if (skipFlag != 0)
                break;

        }
    }

    public void notifyUploadComplete(int imageIndex) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).uploadComplete(imageIndex);
            if (skipFlag != 0)
                break;

        }
    }

    /**
     * responseCode is one of the values the bridge maps from a device event code, such as 0x8C for
     * code 0.
     */
    public void notifyImageCreateResponse(int imageType, int responseCode) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MediaListener) listeners.get(i)).imageCreateResponse(imageType,
                    responseCode);
            if (skipFlag != 0)
                break;

        }
    }

    public void refresh() {

        if (session != null) {
            // The bridge also calls this right after the remote device scan that follows port
            // status 0.
            session.sendKeepAlive();
        }
    }

    public void requestSpace(int command) {

        if (session != null) {
            // The command is passed to the connection without any range check here.
            session.sendByteCommand(command);
        }
    }

    public void deleteImage(int index) {

        if (session != null) {
            session.sendShortCommand(index);
        }
    }

    /**
     * The path is checked in order: directory gives 0x7a, missing gives 0x7b and unreadable gives
     * 0x7c. For example, a missing file returns 0x7b before the read check runs. A result of 0
     * means only that the upload thread was started.
     */
    public int uploadFile(String imageName, String fname) {

        logger.logInfo(strings[5],
                strings[6] + imageName + strings[4] + fname);
        final File localFile = new File(fname);
        int retVal = 0;
        if (localFile.isDirectory()) {
            retVal = 0x7a;
            logger.error(strings[5],
                    strings[3], null);
            if (skipFlag == 0)
                return 0x7a;
        }
        if (!localFile.exists()) {
            retVal = 0x7b;
            logger.error(strings[5],
                    strings[2]
                            + localFile.getAbsolutePath(), null);
            if (skipFlag == 0)
                return 0x7b;
        }
        if (!localFile.canRead()) {
            retVal = 0x7c;
            logger.error(strings[5],
                     strings[0]
                            + localFile.getAbsolutePath(), null);
            if (skipFlag == 0)
                return 0x7c;
        }
        String tmpPath = fname;
        if (tmpPath.endsWith("")) {
            tmpPath = tmpPath.substring(0, tmpPath.length() - 1);
        }
        // fileSize is used only for this log line.
        final long fileSize = localFile.length();
        logger.logInfo(strings[5],
                strings[1] + fileSize);

        // The thread is not kept, so it cannot be joined or stopped from this class.
        UploadThread upload = new UploadThread(this, imageName, localFile);
       
        upload.start();

        return retVal;
    }

    public int downloadFile(String imageFileName, FileRequest driver) {
        // Unlike uploadFile, nothing is checked. driver must not be null because its name is
        // logged, and 0 is returned whatever happens later.
        logger.logInfo(strings[5],
                strings[8] + imageFileName + strings[4]
                        + driver.getName());
        
        DownloadThread download = new DownloadThread(this, imageFileName,
                driver);
        download.start();
        return 0;
    }

    public AppLogger getLogger() {
        return logger;
    }

    /**
     * Message texts and property names indexed 0 to 22 by the code above, filled once when the
     * class loads.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[23];
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 5 uses the same key as position 0.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 56;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern makes equal texts share one String instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
