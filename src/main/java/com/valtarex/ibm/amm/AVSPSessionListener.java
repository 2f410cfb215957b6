package com.valtarex.ibm.amm;

import com.valtarex.protocol.session.ClientSession;
import com.valtarex.protocol.session.SessionListener;
import com.valtarex.protocol.session.message.TextMessage;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;

import java.beans.PropertyChangeEvent;

/**
 * Turns the events of an AVSPComponent's session into the component's decoder events.
 * Property names are hidden (all empty), so a change is told by its value: a Byte is the
 * keyboard LED state. A session that starts reports its LEDs and status STARTED; one that
 * ends, status CLOSED (a connection that cannot be made gives 1, from ConnectionThread);
 * a status the server refused with reaches notifyError with its code and text.
 */
class AVSPSessionListener implements SessionListener, com.valtarex.video.buffer.event.SessionListener {

    static final int STARTED = 0;
    static final int CLOSED = 2;

    final AVSPComponent owner;

    AVSPSessionListener(AVSPComponent owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Values of any other type are ignored.
        if (evt.getNewValue() instanceof Byte) {
            owner.fireKeyBoardLEDStatus(((Byte) evt.getNewValue()).byteValue());
        }
    }

    /** The server's temporary credentials replace the session's own, for its next login. */
    @Override
    public void temporaryCredentialsReceived(String name, String password) {
        // Read once into a local; with no session yet, the credentials are dropped.
        ClientSession session = owner.m_kvmSession;
        if (session != null) {
            session.setCredentials(name, password);
        }
    }

    @Override
    public void sessionStarted(Session session) {
        // LEDs are reported only with a session, but STARTED always, and after the LEDs.
        if (owner.m_kvmSession != null) {
            owner.fireLEDStatus();
        }
        owner.fireSessionStatus(STARTED);
    }

    @Override
    public void connectionClosed(Session session) {
        owner.fireSessionStatus(CLOSED);
    }

    @Override
    public void onMessage(Session session, Message message) {
        // Code 0 and messages of other types pass silently; the session goes out as the error's
        // data.
        if (message instanceof TextMessage && ((TextMessage) message).getCode() != 0) {
            TextMessage status = (TextMessage) message;
            owner.fireNotifyError(status.getCode(), status.getText(), session);
        }
    }
}
