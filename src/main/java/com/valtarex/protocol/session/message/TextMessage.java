package com.valtarex.protocol.session.message;

import java.io.ByteArrayOutputStream;

/**
 * A text with a code: sent by the client (code 0), or a status the server reported,
 * handed to the session's listeners (code 0: accepted, other: refused or failed).
 * Body: code (1 byte), text.
 */
public class TextMessage extends Message {

    protected int code;
    protected String text = "";

    public TextMessage() {
    }

    public TextMessage(int code, String text) {
        this.code = code;
        // A null text is sent as an empty text, because writeText treats null as "".
        this.text = text;
    }

    public void setText(Object text) {
        // Whatever is passed is kept as its String.valueOf text.
        this.text = String.valueOf(text);
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int getType() {
        return TEXT;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the low 8 bits of the code are sent.
        out.write(code);
        writeText(out, text);
        return out.toByteArray();
    }
}
