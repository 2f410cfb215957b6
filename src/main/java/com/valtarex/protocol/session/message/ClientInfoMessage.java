package com.valtarex.protocol.session.message;

import java.io.ByteArrayOutputStream;

/**
 * Tells the server what the client runs on (body: operating system and Java version, texts).
 */
public class ClientInfoMessage extends Message {

    @Override
    public int getType() {
        return CLIENT_INFO;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing property is sent as an empty text; a longer one is cut at 255 bytes.
        writeText(out, System.getProperty("os.name"));
        writeText(out, System.getProperty("java.version"));
        return out.toByteArray();
    }
}
