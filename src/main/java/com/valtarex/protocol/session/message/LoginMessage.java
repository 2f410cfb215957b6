/*
 * Builds a login message whose body is the login name, then the password, each written as a length
 * byte and at most 255 UTF-8 bytes.
 */
package com.valtarex.protocol.session.message;

import java.io.ByteArrayOutputStream;

/**
 * A login inside a running session (body: name and password as texts).
 */
public class LoginMessage extends Message {

    protected String loginName = "";
    protected String password = "";

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * String.valueOf turns a null password into the text "null".
     */
    public void setPassword(Object password) {
        this.password = String.valueOf(password);
    }

    @Override
    public int getType() {
        return LOGIN;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeText(out, loginName);
        writeText(out, password);
        return out.toByteArray();
    }
}
