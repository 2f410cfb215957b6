package com.valtarex.protocol.session.message;

/**
 * A message of the console protocol. On the wire each message is its type
 * (one byte), the length of its body (a big-endian int) and the body.
 * Client messages are 1..15, server messages 101..107.
 */
public abstract class Message implements com.valtarex.video.buffer.Message {

    /**
     * Client message types run from 1 to 15.
     */
    public static final int HANDSHAKE = 1;
    public static final int SYNC = 2;
    public static final int SYNC_STATE = 3;
    public static final int KEY = 4;
    public static final int POINTER = 5;
    public static final int MODE = 6;
    public static final int PING = 7;
    public static final int ACK = 8;
    public static final int FLAG = 9;
    public static final int SCREEN_SIZE = 10;
    public static final int RESYNC = 11;
    public static final int LOGIN = 12;
    public static final int TEXT = 13;
    public static final int CLIENT_INFO = 14;
    public static final int CONNECT_REQUEST = 15;

    /**
     * Server message types. There is no constant for 105; the Receiver skips types it does not
     * know by their body length.
     */
    public static final int SERVER_STATUS = 101;
    public static final int SERVER_VIDEO = 102;
    public static final int SERVER_LED = 103;
    public static final int SERVER_PONG = 104;
    public static final int SERVER_CREDENTIALS = 106;
    public static final int SERVER_CHANNEL = 107;

    public abstract int getType();

    /** The body of the message, without its type and length. */
    public abstract byte[] toBytes();

    /** A text as its length (one byte) and its UTF-8 bytes, cut at 255 bytes. */
    protected static void writeText(java.io.ByteArrayOutputStream out, String text) {
        // A null text is written as an empty one.
        byte[] bytes = (text == null ? "" : text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The length has to fit in one byte. The cut counts bytes, not characters, so it can split
        // a multi-byte UTF-8 character.
        int length = Math.min(bytes.length, 255);
        out.write(length);
        out.write(bytes, 0, length);
    }
}
