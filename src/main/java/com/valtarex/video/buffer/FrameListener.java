/*
 * Events a FrameSource fires to listeners; the buffer FrameDecoder restarts decoding on
 * videoSizeChanged.
 */
package com.valtarex.video.buffer;

public interface FrameListener {
    public void videoSizeChanged(int width, int height);
    public void newFrameAction();
    public void videoRegionUpdated(int left, int top, int right, int bottom);
    public void frameCompleteAction();
}
