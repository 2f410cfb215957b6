package com.valtarex.render;

import com.valtarex.video.buffer.CodedSource;

/**
 * A coded picture as the decoders read it: data[0..length) is the codec stream, from the first pixel (top left)
 * of a picture of width by height at the given colour depth. A frame may come in several parts; the last one is
 * final.
 */
public class CodedImage implements CodedSource {
    protected int width;
    protected int height;
    protected int bitsPerPixel;
    protected byte[] data;
    protected int length;
    protected boolean isFinal;

    /**
     * The array is kept, not copied, so later writes to it change this picture. Bytes at or past
     * length are not part of the stream.
     */
    public CodedImage(int width, int height, int bitsPerPixel, byte[] data, int length, boolean isFinal) {
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.data = data;
        this.length = length;
        this.isFinal = isFinal;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    /** The blocks (pixels) the picture covers. */
    public int getBlockCount() {
        // For example, 800 by 600 gives 480000. The int product overflows above 2^31 - 1.
        return width * height;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }
}
