/*
 * A property-change listener that is also given temporary login credentials.
 */
package com.valtarex.protocol.session;

import java.beans.PropertyChangeListener;

public interface SessionListener extends PropertyChangeListener {
    public void temporaryCredentialsReceived(String name, String password);
}
