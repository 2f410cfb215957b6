/*
 * Controls a session's message channel and sends Message objects over it.
 */
package com.valtarex.video.buffer;

public interface Transport {
    public void start();
    public void stop();
    public void play();
    public void close();
    public void flush();
    public void send(Message msg);
    public void setMode(int mode);
}
