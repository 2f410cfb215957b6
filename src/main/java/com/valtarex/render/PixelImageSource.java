/*
 * Frame buffer whose pixel array backs an animated MemoryImageSource, so AWT images built from
 * getImageProducer update in place. resize builds a new image source over the pixel array, using
 * the buffer width as the scanline length, then clears the pixels. flushDirty sends only the dirty
 * rectangle to image consumers through newPixels, resets the dirty region, and returns that
 * rectangle, or null when nothing was sent.
 */
package com.valtarex.render;

import com.valtarex.video.buffer.RegionFrameBuffer;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

public class PixelImageSource extends RegionFrameBuffer {
    private ColorModel colorModel = new ColorModelFactory().create();
    protected MemoryImageSource imageSource;

    public ColorModel getColorModel() {
        return this.colorModel;
    }

    public ImageProducer getImageProducer() {
        return this.imageSource;
    }

    public Rectangle flushDirty() {
        Rectangle rectangle = null;
        if ((isDirty()) && (this.imageSource != null)) {
            int x = 0;
            int y = 0;
            int width = 0;
            int height = 0;
            // Locking the region lets its coordinates be read and reset as one step against other
            // code locking the same object.
            synchronized (this.regionDirty) {
                x = this.regionDirty.left;
                y = this.regionDirty.top;
                width = this.regionDirty.right - this.regionDirty.left;
                height = this.regionDirty.bottom - this.regionDirty.top;
                resetRegion();
            }
            this.imageSource.newPixels(x, y, width, height);
            rectangle = new Rectangle(x, y, width, height);
        }
        return rectangle;
    }

    @Override
    public void resize(int width, int height) {
        if ((width > 0) && (height > 0)) {
            this.imageSource = new MemoryImageSource(getBufferWidth(), getBufferHeight(), getColorModel(), this.pixels, 0, getBufferWidth());

            // Animated mode with full-buffer updates off lets newPixels deliver just a
            // sub-rectangle.
            this.imageSource.setAnimated(true);
            this.imageSource.setFullBufferUpdates(false);
        }
        // The pixels are cleared after every resize, including the case where no new image source
        // is built.
        super.resize(width, height);
        clearPixels();
    }

    @Override
    public void reset() {
        super.reset();
    }
}
