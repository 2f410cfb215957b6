package com.valtarex.protocol.session;

import java.util.BitSet;

/**
 * The keys of a session that are down: a release of a key that is not down is not sent.
 */
public class KeyState {

    protected final ClientSession session;
    protected final BitSet down = new BitSet();

    public KeyState(ClientSession session) {
        this.session = session;
    }

    public synchronized void press(int keyCode) {
        // Pressing a key that is already down changes nothing.
        down.set(keyCode);
    }

    /** True when the key was down. */
    public synchronized boolean release(int keyCode) {
        // A negative key code throws IndexOutOfBoundsException from BitSet.
        boolean wasDown = down.get(keyCode);
        down.clear(keyCode);
        return wasDown;
    }
}
