package com.valtarex.video.buffer;

import com.valtarex.logging.Region;

import java.util.Arrays;

/**
 * A display: a fixed pixel buffer (BUFFER_WIDTH by BUFFER_HEIGHT, one int per pixel, rows BUFFER_WIDTH apart) that
 * holds a picture of width by height at its top left, and the region of it changed since it was last shown.
 */
public class RegionFrameBuffer {

    /**
     * The size is fixed, so the parts of a larger picture are cut off. 1600 * 1200 = 1,920,000
     * ints, about 7.7 MB.
     */
    public static final int BUFFER_WIDTH = 1600;
    public static final int BUFFER_HEIGHT = 1200;

    protected int[] pixels = new int[BUFFER_WIDTH * BUFFER_HEIGHT];
    protected Region regionDirty = new Region();
    protected int width;
    protected int height;
    protected DisplayListener listener;

    public RegionFrameBuffer() {
        resetRegion();
    }

    public void setListener(DisplayListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBufferWidth() {
        return BUFFER_WIDTH;
    }

    public int getBufferHeight() {
        return BUFFER_HEIGHT;
    }

    public boolean isDirty() {
        // The region is guarded by its own monitor, as resize, reset and markDirty also use.
        synchronized (regionDirty) {
            return !regionDirty.isEmpty();
        }
    }

    /** Empties the changed region (inverted over the whole buffer, it grows to the first rectangle included). */
    public void resetRegion() {
        regionDirty.set(BUFFER_WIDTH, BUFFER_HEIGHT, 0, 0);
    }

    /** The picture takes the given size: the listener is told of the size and of the image producer. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        synchronized (regionDirty) {
            // The old size's region is dropped. Listeners hear of the size before the new
            // producer.
            resetRegion();
        }
        if (listener != null) {
            listener.notifyVideoSizeChanged(width, height);
            listener.notifyImageProducerChanged();
        }
    }

    /** Blacks out the buffer: the whole picture has changed. */
    public void clearPixels() {
        // Alpha is set, though the colour model ignores it. Width and height are clamped to the
        // buffer.
        Arrays.fill(pixels, 0xFF000000);
        markDirty(0, 0, Math.min(width, BUFFER_WIDTH), Math.min(height, BUFFER_HEIGHT));
    }

    /** Drops the picture: the buffer is black and nothing is left to show. */
    public void reset() {
        // Unlike clearPixels, nothing is marked and no listener is told, so nothing is redrawn.
        Arrays.fill(pixels, 0xFF000000);
        synchronized (regionDirty) {
            resetRegion();
        }
    }

    public void newFrame() {
        if (listener != null) {
            listener.notifyNewFrame();
        }
    }

    public void frameComplete() {
        if (listener != null) {
            listener.notifyFrameComplete();
        }
    }

    /**
     * Copies the given region of a picture (rows sourceWidth pixels apart) into the buffer and marks it changed;
     * what lies outside the picture or the buffer is left out.
     */
    public void copyRegion(int[] source, int sourceWidth, int sourceHeight, Region region) {
        int left = Math.max(region.left, 0);
        int top = Math.max(region.top, 0);
        int right = Math.min(Math.min(region.right, sourceWidth), BUFFER_WIDTH);
        int bottom = Math.min(Math.min(region.bottom, sourceHeight), BUFFER_HEIGHT);
        // Right and bottom are exclusive; an empty or fully outside region copies nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        for (int y = top; y < bottom; y++) {
            // Rows have different strides: with sourceWidth 800, left 10 and y 2, it copies from
            // 1610 to 3210.
            System.arraycopy(source, y * sourceWidth + left, pixels, y * BUFFER_WIDTH + left, right - left);
        }
        markDirty(left, top, right - left, bottom - top);
    }

    protected void markDirty(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        synchronized (regionDirty) {
            regionDirty.include(x, y, x + width, y + height);
        }
        // Called after the lock is released, so the listener runs without holding it.
        if (listener != null) {
            listener.onDirtyRegion(x, y, width, height);
        }
    }
}
