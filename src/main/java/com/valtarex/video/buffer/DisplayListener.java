package com.valtarex.video.buffer;

/**
 * Told of what happens to a display's picture.
 */
public interface DisplayListener {
    public void notifyImageProducerChanged();

    public void notifyVideoSizeChanged(int width, int height);

    public void notifyNewFrame();

    public void notifyFrameComplete();

    /**
     * Called outside the region lock, after the rectangle joins the dirty region.
     */
    public void onDirtyRegion(int x, int y, int width, int height);
}
