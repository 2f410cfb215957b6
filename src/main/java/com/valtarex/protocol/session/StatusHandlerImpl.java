package com.valtarex.protocol.session;

import com.valtarex.protocol.buffer.StatusHandler;
import com.valtarex.protocol.session.message.TextMessage;

/**
 * The server's status for a session: accepted (0) starts a live session (watchdog and the
 * listeners' sessionStarted); any other code is reported as an event and handed to the
 * listeners as a TextMessage with that code.
 */
public class StatusHandlerImpl implements StatusHandler {

    protected final ClientSession session;

    public StatusHandlerImpl(ClientSession session) {
        this.session = session;
    }

    @Override
    public void handleStatus(int code, String text) {
        if (code == 0) {
            // In a recorded session an accepted status starts neither the watchdog nor
            // sessionStarted.
            if (!session.fileLoaded) {
                session.startWatchdog();
                session.notifySessionStarted();
            }
            return;
        }
        // Every refusal or failure goes out with severity 2: first as an event, then as a message.
        session.notifyEvent(code, 2, text);
        session.notifyMessage(new TextMessage(code, text));
    }
}
