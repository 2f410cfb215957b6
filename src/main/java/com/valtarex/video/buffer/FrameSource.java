/*
 * A pixel frame that decoders write into, with a write position; FrameDecoder.reset uses
 * setPosition(0) to start the next pixel at the frame's start. Added FrameListeners hear the size,
 * frame and region events sent by the fire methods. The render FrameDecoder reads the result back
 * through getPixelData, getWidth, getHeight and getDirtyRegion.
 */
package com.valtarex.video.buffer;

import com.valtarex.logging.Region;

import java.awt.image.ColorModel;

public interface FrameSource {
    public void addFrameListener(FrameListener listener);
    public void removeFrameListener(FrameListener listener);
    public int getWidth();
    public int getHeight();
    public void setSize(int width, int height);
    public void fireVideoSizeChanged(int width, int height);
    public void fireNewFrame();
    public void fireFrameComplete();
    public ColorModel getColorModel();
    public int getPosition();
    public void setPosition(int position);
    public void setAutoFlush(boolean flag);
    public boolean isAutoFlush();
    public void fireRegionUpdated();
    public Region getDirtyRegion();
    public void resetRegion();
    public int getSafePosition();
    public void markFrameReady();
    public int getPendingFrames();
    public void clear();
    public void putPixel(int color);
    public void copyPixels(int from, int count);
    public void fillPixels(int color, int count);
    public int getPixel(int index);
    /**
     * The render FrameDecoder casts what IntFrameBuffer returns here to int[], so that
     * implementation must return an int array.
     */
    public Object getPixelData();
    public void putPixels(int[] data);
    public int computeColorSum(int mask1, int mask2, int mask3, int shift1, int shift2, int shift3);
    public int sumWithTable(short[] table);
}
