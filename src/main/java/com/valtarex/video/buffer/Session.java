/*
 * A viewer session. Listeners added here hear its start, close and message events, and it exposes
 * the FrameSource that decoded pixels go to, its pointer and keyboard, named properties and a
 * logger; Connection.releaseReader writes to that logger.
 */
package com.valtarex.video.buffer;

import com.valtarex.logging.AppLogger;
import com.valtarex.protocol.buffer.StatusHandler;
import com.valtarex.video.buffer.event.SessionListener;

import java.io.IOException;

public interface Session {
    public void addListener(SessionListener listener);
    public FrameSource getSource();
    public void connect() throws IOException;
    public void setProperty(String name, Object value);
    public Object getProperty(String name);
    public AppLogger getLogger();
    public FrameInfo getFrameInfo();
    public ScreenInfo getScreenInfo();
    public int sendCommand(int cmd, Object first, Object second) throws IOException;
    public StatusHandler getStatusHandler();
}
