/*
 * Is handed a ScreenInfo, the keyboard interface of key press and release calls.
 */
package com.valtarex.video.buffer;

public interface OutputHandler {
    public void setScreenInfo(ScreenInfo screenInfo);
}
