package com.valtarex.protocol.session.message;

import java.io.ByteArrayOutputStream;

/**
 * The first message of a session: the client's credentials and flags and, in the
 * extended form, its session id and screen size.
 * Body: extended (1 byte), flags (1 byte), user and password (texts), then if extended
 * the session id (int) and width and height (shorts).
 */
public class HandshakeMessage extends Message {

    protected final boolean extended;
    /**
     * Unset credentials are sent as zero-length texts.
     */
    protected String user = "";
    protected String password = "";
    protected int flags;
    protected int width;
    protected int height;
    protected int sessionId;

    public HandshakeMessage(boolean extended) {
        this.extended = extended;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int getType() {
        return HANDSHAKE;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(extended ? 1 : 0);
        // Only the low 8 bits of flags are written.
        out.write(flags);
        writeText(out, user);
        writeText(out, password);
        if (extended) {
            // The session id goes out big-endian, one byte per write; write keeps only the low 8
            // bits of each shift.
            out.write(sessionId >>> 24);
            out.write(sessionId >>> 16);
            out.write(sessionId >>> 8);
            out.write(sessionId);
            // Width and height keep their low 16 bits: 1920 is written as 0x07 0x80.
            out.write(width >>> 8);
            out.write(width);
            out.write(height >>> 8);
            out.write(height);
        }
        return out.toByteArray();
    }
}
