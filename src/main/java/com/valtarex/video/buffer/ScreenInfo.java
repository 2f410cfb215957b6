package com.valtarex.video.buffer;

import java.io.IOException;

/**
 * The keyboard of a session: key events sent to the server.
 */
public interface ScreenInfo {
    /**
     * Both send to the server and may throw IOException.
     */
    public void pressKey(int keyCode) throws IOException;
    public void releaseKey(int keyCode) throws IOException;
}
