/*
 * Holds the shared state of a frame buffer that is written one pixel run at a time: a size, a
 * row-major write position, a dirty rectangle and a list of FrameListeners. Subclasses store the
 * pixels and advance position. markDirty grows dirtyRegion after each write. flushFrame turns a
 * position past the last pixel into frame-complete and new-frame events and rewinds to 0.
 * fireRegionUpdated hands the accumulated rectangle to listeners and resets it. While
 * AbstractSession.counter is 0, every listener loop visits each registered listener in order;
 * otherwise it stops after the first.
 */
package com.valtarex.video.buffer;

import com.valtarex.video.buffer.config.Settings;
import com.valtarex.logging.Region;

import java.awt.image.ColorModel;
import java.util.HashMap;
import java.util.Vector;

public abstract class AbstractFrameBuffer implements FrameSource {

    protected boolean sizeSet;
    protected int width;
    protected int height;
    protected int pixelStride;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Pixels in one frame; setSize recomputes it as width times height, and flushFrame treats a
     * position at or past it as the end of the frame.
     */
    protected int pixelCount;
    protected Vector listeners;
    /**
     * Index of the next pixel to write; -1 means nothing has been written yet, which
     * getSafePosition reports as 0 and subclasses turn into the start of a frame.
     */
    protected int position;
    protected boolean autoFlush;
    protected String name;
    /**
     * When true, markDirty forwards each change to listeners at once instead of letting the
     * rectangle accumulate.
     */
    protected boolean regionDirty;
    protected Region dirtyRegion;
    /**
     * Set to 1 by markFrameReady and only read back through getPendingFrames.
     */
    protected int pendingFrames;
    protected Object lock;
    protected HashMap attributes;
    private static final String defaultName;

    // Decodes the default name.
    static  {
        char chars[] = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char buffer[] = chars;
        int ready;
        // A one-character array is transformed at once; for any other length the end check runs
        // first, so an empty array finishes with no work.
        if(length == 1)
            ready = 0;
        else
            ready = 1;
        while(true) {
            if(ready == 0) {
                char work[] = buffer;
                int at = pos;
                while(true) {
                    char ch = work[at];
                    int key;
                    // Each character is XORed with a key chosen by its index modulo 5, one
                    // character per pass of the outer loop, and the result is interned.
                    switch(pos % 5) {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 93;
                        break;
                    case 3:
                        key = 9;
                        break;
                    default:
                        key = 38;
                        break;
                    }
                    work[at] = (char)(ch ^ key);
                    pos++;
                    if(end != 0)
                        break;
                    work = buffer;
                    at = end;
                }
                ready = 1;
                continue;
            }
            if(end <= pos) {
                defaultName = new String(buffer).intern();
                break;
            }
            ready = 0;
        }
    }

    public AbstractFrameBuffer() {
        sizeSet = false;
        width = 800;
        height = 600;
        pixelStride = 1;
        viewWidth = 0;
        viewHeight = 0;
        // Starts independent of the 800x600 defaults; the first accepted setSize replaces it with
        // width times height.
        pixelCount = 2560000;
        listeners = new Vector();
        position = -1;
        autoFlush = false;
        name = defaultName;
        regionDirty = false;
        dirtyRegion = new Region();
        lock = new Object();
        attributes = new HashMap();
        // Each construction bumps the shared session counter when Settings.enabled is set, and
        // that counter changes how the listener loops and clamps below behave.
        if(Settings.enabled)
            AbstractSession.counter++;
    }

    // Marks the count pixels from the current position changed.
    synchronized void markDirty(int count) {
        // A zero width skips the work and avoids dividing by zero. Example with width 100,
        // position 250 and count 80: column 50, row 2, and rows = (50 + 80 - 1) / 100 + 1 = 2.
        if(width > 0) {
            int column = position % width;
            int row = position / width;
            int rows = (column + count - 1) / width + 1;
            int left;
            int right;
            int top;
            int bottom;
            // A run that spills past the row end marks whole rows; in the example the rectangle is
            // columns 0 to 100 and rows 2 to 4, bottom exclusive.
            if(column + count > width && AbstractSession.counter == 0)
            {
                left = 0;
                right = width;
                top = row;
                bottom = row + rows;
            } else
            {
                // A run that fits in its row marks only that row, from column to column + count.
                left = column;
                right = column + count;
                top = row;
                bottom = row + 1;
            }
            dirtyRegion.include(left, top, right, bottom);
            if(regionDirty)
                fireRegionUpdated();
        }
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setSize(int x, int y) {
        // Only a real change, or the first call, does anything, so repeating the current size
        // after that fires no event.
        if(x != width || y != height || !sizeSet)
        {
            // Either dimension above 1600 is dropped silently, leaving the old size and sending no
            // event.
            if(x > 1600 || y > 1600)
                return;
            height = y;
            width = x;
            viewWidth = width;
            viewHeight = height;
            sizeSet = true;
            pixelCount = width * height;
            // The region is reset before listeners hear of the new size, so none of them sees a
            // rectangle from the old geometry.
            resetRegion();
            fireVideoSizeChanged(width, height);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void fireVideoSizeChanged(int width, int height) {
        for(int i = 0; i < listeners.size(); i++) {
            ((FrameListener)listeners.elementAt(i)).videoSizeChanged(width, height);
            if(AbstractSession.counter != 0)
                break;
        }

    }

    @Override
    public void fireNewFrame() {
        // Holds the buffer monitor, the same one markDirty takes, so no change can reach the
        // region between the notification and the reset.
        synchronized(this) {
            for(int i = 0; i < listeners.size(); i++) {
                ((FrameListener)listeners.elementAt(i)).newFrameAction();
                if(AbstractSession.counter != 0)
                    break;
            }

            resetRegion();
        }
    }

    @Override
    public void fireFrameComplete() {
        for(int i = 0; i < listeners.size(); i++) {
            ((FrameListener)listeners.elementAt(i)).frameCompleteAction();
            if(AbstractSession.counter != 0)
                break;
        }

    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int i) {
        synchronized(this) {
            // While counter is 0, a position past pixelCount is clamped to pixelCount, which still
            // counts as the end of a frame for flushFrame.
            if(i > pixelCount)
            {
                position = pixelCount;
                if(AbstractSession.counter != 0)
                    position = i;
            } else
            {
                position = i;
            }
        }
        // Runs outside the lock, because flushFrame calls back into setPosition(0).
        if(autoFlush)
            flushFrame();
    }

    public void flushFrame() {
        // Example: at 800x600, pixelCount is 480000, so position 480000 ends the frame. Listeners
        // get frameComplete first, then newFrame, which also resets the region, and position then
        // goes back to 0.
        if(position > pixelCount - 1)
        {
            fireFrameComplete();
            fireNewFrame();
            setPosition(0);
        }
    }

    public void repaintRegion(boolean flag) {
        // With flag true and counter 0, the whole view is marked dirty. Otherwise the corners are
        // set with left and top at the view size and right and bottom at 0, the same order
        // resetRegion uses.
        if(flag) {
            dirtyRegion.set(0, 0, getViewWidth(), getViewHeight());
            if(AbstractSession.counter == 0)
                return;
        }
        dirtyRegion.set(getViewWidth(), getViewHeight(), 0, 0);
    }

    public boolean hasPendingRegion() {
        return dirtyRegion != null && !dirtyRegion.isEmpty();
    }

    @Override
    public void setAutoFlush(boolean flag) {
        autoFlush = flag;
    }

    @Override
    public boolean isAutoFlush() {
        return autoFlush;
    }

    @Override
    public void fireRegionUpdated() {
        if(hasPendingRegion())
        {
            // Listeners read the live Region fields, and it is reset only after the loop, so every
            // listener receives the same rectangle.
            Region region = dirtyRegion;
            for(int i = 0; i < listeners.size(); i++) {
                ((FrameListener)listeners.elementAt(i)).videoRegionUpdated(region.left, region.top, region.right, region.bottom);
                if(AbstractSession.counter != 0)
                    break;
            }

            resetRegion();
        }
    }

    @Override
    public Region getDirtyRegion() {
        return dirtyRegion;
    }

    @Override
    public void resetRegion() {
        dirtyRegion.set(getWidth(), getViewHeight(), 0, 0);
    }

    @Override
    public int getSafePosition() {
        return position != -1 ? position : 0;
    }

    @Override
    public void markFrameReady() {
        // Assigns rather than increments, so repeated calls still leave 1.
        pendingFrames = 1;
    }

    @Override
    public int getPendingFrames() {
        return pendingFrames;
    }
}
