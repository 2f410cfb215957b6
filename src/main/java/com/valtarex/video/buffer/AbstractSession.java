/*
 * Base for a session that sends Messages through a Transport and reports lifecycle events,
 * messages and property changes to SessionListeners. Each listener is kept in a Vector for the
 * direct callbacks and also registered with a PropertyChangeSupport, so setProperty reaches it as
 * a property change event. state goes from 0 to 1 on the first send and to 2 when
 * notifySessionStarted runs, which also hands frame and screen info to the input and output
 * handlers. The static counter is shared across the package; while it is 0, every notify loop
 * visits each listener.
 */
package com.valtarex.video.buffer;

import com.valtarex.video.buffer.event.SessionListener;
import com.valtarex.video.buffer.settings.ConnectionSettings;
import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public abstract class AbstractSession implements Session {

    protected Transport transport;
    protected FrameSource source;
    protected Vector listeners;
    protected PropertyChangeSupport changeSupport;
    protected boolean running;
    protected AppLogger logger;
    protected int bufferSize;
    protected OutputStream output;
    /**
     * Reset to false at the end of static initialisation.
     */
    public static boolean verbose;
    protected HashMap properties;
    protected InputHandler inputHandler;
    protected OutputHandler outputHandler;
    protected ConnectionSettings settings;
    protected boolean closing;
    /**
     * 0 before anything is sent, 1 after the first send, 2 once notifySessionStarted has run.
     */
    protected int state;
    protected ArrayList channels;
    protected ScreenInfo screenInfo;
    protected FrameInfo frameInfo;
    /**
     * Incremented by AbstractFrameBuffer's constructor when Settings.enabled is set, and read by
     * the listener loops and buffer code in this package.
     */
    public static int counter;
    /**
     * Entry 0 is logged by addListener, entries 1 and 2 are property names, and entry 3 names a
     * system property read in the constructor.
     */
    private static final String strings[];

    // Decodes the string table.
    static {
        String table[] = new String[4];
        String target[] = table;
        int slot = 0;
        String encoded = "";
        // Starting at step -1 fills slot 0. Each decoded string then sets the next slot and step,
        // so slots fill in the order 0, 1, 2, 3, and step 2 publishes the table.
        int step = -1;
decode:
        while(true) {
            int current = step;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char buffer[] = chars;
            int ready;
            if(length == 1)
                ready = 0;
            else
                ready = 1;
            while(true) {
                if(ready == 0) {
                    char work[] = buffer;
                    int at = pos;
                    while(true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key chosen by its index modulo 5 before
                        // the string is interned.
                        switch(pos % 5) {
                        case 0:
                            key = 94;
                            break;
                        case 1:
                            key = 26;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 96;
                            break;
                        default:
                            key = 23;
                            break;
                        }
                        work[at] = (char)(ch ^ key);
                        pos++;
                        if(end != 0)
                            break;
                        work = buffer;
                        at = end;
                    }
                    ready = 1;
                    continue;
                }
                if(end <= pos) {
                    String value = new String(buffer).intern();
                    switch(current) {
                    case 0:
                        target[slot] = value;
                        target = table;
                        slot = 2;
                        encoded = "";
                        step = 1;
                        continue decode;
                    case 1:
                        target[slot] = value;
                        target = table;
                        slot = 3;
                        encoded = "";
                        step = 2;
                        continue decode;
                    case 2:
                        target[slot] = value;
                        strings = table;
                        verbose = false;
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        step = 0;
                        continue decode;
                    }
                }
                ready = 0;
            }
        }
    }

    public AbstractSession() {
        listeners = new Vector();
        running = false;
        logger = TextLogger.getInstance();
        properties = new HashMap();
        state = 0;
        channels = new ArrayList();
        // Must be created before the setProperty call below, which fires its event through it.
        changeSupport = new PropertyChangeSupport(this);
        // No listener is registered yet, so this initial FALSE reaches nobody.
        setProperty(strings[2], Boolean.FALSE);
        // The system property is read only when its name entry is non-empty. Boolean.valueOf gives
        // TRUE only for "true" in any letter case after trimming, and FALSE for anything else.
        String value = strings[3].length() == 0 ? null : System.getProperty(strings[3]);
        if(value != null) {
            setProperty(strings[1], Boolean.valueOf(value.trim()));
        }
    }

    @Override
    public void addListener(SessionListener listener) {
        // A new listener joins both registries, and with counter 0 the method returns, so entry 0
        // is logged only for a listener that is already registered.
        if(!listeners.contains(listener)) {
            changeSupport.addPropertyChangeListener(listener);
            listeners.addElement(listener);
            if(counter == 0)
                return;
        }
        getLogger().writeLine(strings[0]);
    }

    public Channel getChannel(int i) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside the channels added
        // so far.
        return (Channel)channels.get(i);
    }

    public void notifySessionStarted() {
        // The state is set before handlers and listeners are called, so any of them sees the
        // session as started; handlers that are null are skipped.
        state = 2;
        if(inputHandler != null)
            inputHandler.setFrameInfo(getFrameInfo());
        if(outputHandler != null)
            outputHandler.setScreenInfo(getScreenInfo());
        for(int i = 0; i < listeners.size(); i++) {
            ((SessionListener)listeners.elementAt(i)).sessionStarted(this);
            if(counter != 0)
                break;
        }

    }

    public void notifyConnectionClosed() {
        for(int i = 0; i < listeners.size(); i++) {
            ((SessionListener)listeners.elementAt(i)).connectionClosed(this);
            if(counter != 0)
                break;
        }

    }

    public void release() {
        // send and flushTransport dereference transport, so they need it set again after this.
        source = null;
        transport = null;
    }

    public Transport getTransport() {
        return transport;
    }

    @Override
    public FrameSource getSource() {
        return source;
    }

    @Override
    public abstract void connect()
        throws IOException;

    public void flushTransport() {
        transport.flush();
    }

    public void send(Message msg) {
        // The message goes out before the state changes, and the state moves from 0 to 1 only, so
        // a session already at 2 stays there; listeners hear of the message last.
        transport.send(msg);
        if(state == 0)
            state = 1;
        notifyMessage(msg);
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public void notifyMessage(Message msg) {
        for(int i = 0; i < listeners.size(); i++) {
            ((SessionListener)listeners.elementAt(i)).onMessage(this, msg);
            if(counter != 0)
                break;
        }

    }

    @Override
    public void setProperty(String name, Object value) {
        // The old value is read before overwriting, for the event; PropertyChangeSupport sends
        // nothing when the old and new values are equal and not null.
        Object oldValue = properties.get(name);
        properties.put(name, value);
        firePropertyChange(name, oldValue, value);
    }

    public void storeProperty(String name, Object value) {
        // Unlike setProperty, this fires no property change event.
        properties.put(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    @Override
    public AppLogger getLogger() {
        return logger;
    }

    public void setLogger(AppLogger logger) {
        this.logger = logger;
    }

}
