package com.valtarex.protocol.session;

import com.valtarex.protocol.session.message.Message;
import com.valtarex.render.CodedImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the messages the server sends (type byte, body length int, body) from the
 * session's input and hands them on:
 * status (code byte, text) to the status handler; video (width and height shorts,
 * bits per pixel byte, final byte, then the coded picture) to the session as a CodedImage;
 * keyboard LED state (byte) to ClientSession.setState; the answer to a ping (sequence int);
 * temporary credentials (two texts) to the session's listeners; a request for the second
 * connection to ClientSession.openConnection.
 * The end of the input ends the session, or, in a recorded session, the playback.
 */
public class Receiver extends Thread {

    /**
     * Shared with the session: a Sender built on the same session uses it too.
     */
    protected final ClientSession session;
    protected final DataInputStream in;
    protected volatile boolean stopped;

    public Receiver(ClientSession session) {
        this(session, session.dataIn);
    }

    protected Receiver(ClientSession session, DataInputStream in) {
        this.session = session;
        this.in = in;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                int type;
                try {
                    // A read timeout while waiting for a type byte means no message has begun, so
                    // the loop waits again without losing place in the stream.
                    type = in.readUnsignedByte();
                } catch (SocketTimeoutException idle) {
                    // a connection with a read timeout: nothing came, none is owed
                    continue;
                }
                // The whole header must be read before the ack timer is reset, so only a started
                // message counts as a sign of life.
                int length = in.readInt();
                // Every message from the server, a ping answer included, holds off the Watchdog's
                // timeout.
                session.ackTimer.reset();
                handle(type, length);
            }
        } catch (IOException e) {
            // After shutdown the failure comes from stopping, so the session is not ended a second
            // time.
            if (!stopped) {
                ended(e);
            }
        } catch (Exception e) {
            if (!stopped) {
                session.logException("", String.valueOf(e.getMessage()), e);
                ended(e);
            }
        }
    }

    protected void handle(int type, int length) throws Exception {
        switch (type) {
            case Message.SERVER_STATUS: {
                int code = in.readUnsignedByte();
                String text = readText();
                session.getStatusHandler().handleStatus(code, text);
                break;
            }
            case Message.SERVER_VIDEO: {
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                int bitsPerPixel = in.readUnsignedByte();
                boolean isFinal = in.readUnsignedByte() != 0;
                // The length covers the six header bytes (2 + 2 + 1 + 1) as well as the picture: a
                // length of 1030 leaves 1024 bytes of coded data.
                byte[] data = new byte[length - 6];
                in.readFully(data);
                session.send(new CodedImage(width, height, bitsPerPixel, data, data.length, isFinal));
                break;
            }
            case Message.SERVER_LED:
                session.setState(in.readByte());
                break;
            case Message.SERVER_PONG:
                // The sequence is read only to keep the stream in step; the answer's arrival has
                // already reset the ack timer.
                in.readInt();
                break;
            case Message.SERVER_CREDENTIALS: {
                String name = readText();
                String password = readText();
                session.fireTemporaryCredentials(name, password);
                break;
            }
            case Message.SERVER_CHANNEL:
                // A recorded session never opens the second connection.
                if (!session.fileLoaded) {
                    session.openConnection();
                }
                break;
            default:
                // An unknown type's body is skipped by its length, so the next header is read in
                // step.
                in.readFully(new byte[length]);
                session.logInfo("" + type);
        }
    }

    protected String readText() throws IOException {
        // One length byte, then UTF-8 bytes, the form Message.writeText writes: at most 255 bytes.
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The input ended or failed: a live session is over; a recorded one has played. */
    protected void ended(Exception e) {
        if (session.fileLoaded) {
            session.logInfo(String.valueOf(e.getMessage()));
            return;
        }
        try {
            session.disconnect();
        } catch (IOException ex) {
            session.logError(ex);
        }
    }

    /**
     * stopped is set before interrupting, so the read failure this causes is not reported as the
     * end of the session.
     */
    public void shutdown() {
        stopped = true;
        interrupt();
    }
}
