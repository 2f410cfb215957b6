/*
 * Is handed a FrameInfo, the pointer interface of button and motion calls.
 */
package com.valtarex.video.buffer;

public interface InputHandler {
    public void setFrameInfo(FrameInfo frameInfo);
}
