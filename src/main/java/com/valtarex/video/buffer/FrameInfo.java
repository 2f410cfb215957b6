/*
 * Declares pointer actions in two coordinate forms: absolute (pressButton, releaseButton, moveTo)
 * and relative (the Relative variants, moveRelative). Any of them can throw IOException.
 * Session.getFrameInfo hands out an instance, and InputHandler.setFrameInfo is given one.
 */
package com.valtarex.video.buffer;

import java.io.IOException;

/**
 * The pointer of a session: button and motion events sent to the server.
 */
public interface FrameInfo {
    public void pressButton(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException;
    public void releaseButton(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException;
    public void pressButtonRelative(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException;
    public void releaseButtonRelative(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3, int count) throws IOException;
    public void moveTo(int x, int y) throws IOException;
    public void moveRelative(int x, int y) throws IOException;
}
