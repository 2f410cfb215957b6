/*
 * Stores a frame as one packed ARGB int per pixel, indexed row-major by the position inherited
 * from AbstractFrameBuffer. Each write method stores at position, grows the dirty region through
 * markDirty, advances position and, with autoFlush on, lets flushFrame end the frame; putPixel and
 * putPixels also start a frame when position is still -1. setSize reallocates the array before the
 * base class records the new size. Two checksum methods fold each pixel's RGB bits into a 16-bit
 * running sum.
 */
package com.valtarex.video.buffer;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.util.Arrays;

public class IntFrameBuffer extends AbstractFrameBuffer {

    protected int pixels[];
    protected int lookupTable[];
    private static final String prefix;

    // Decodes the log prefix.
    static  {
        char chars[] = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char buffer[] = chars;
        int ready;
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
                    // Each character is XORed with a key chosen by its index modulo 5 before the
                    // string is interned.
                    switch(pos % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 71;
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
                prefix = new String(buffer).intern();
                break;
            }
            ready = 0;
        }
    }

    public IntFrameBuffer() {
        lookupTable = new int[1024];
        // Replaces the base class's 800x600 default; both values are within the 1600 limit, so the
        // base class accepts them.
        setSize(820, 620);
        clear();
    }

    @Override
    public void setSize(int width, int height) {
        pixels = new int[width * height];
        // Masking black's RGB with ~0xffffff keeps only the alpha byte, so the fill is opaque
        // black, 0xFF000000.
        int img_backcolor = ~0xffffff & Color.black.getRGB();
        int j = 0;
        do
        {
            if(j >= pixels.length)
                break;
            pixels[j] = img_backcolor;
            j++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        // The array is replaced before the base class notifies listeners, so any listener reading
        // getPixelData sees the new array.
        super.setSize(width, height);
    }

    @Override
    public void clear() {
        int img_backcolor = ~0xffffff & Color.black.getRGB();
        int j = 0;
        do
        {
            if(j >= pixels.length)
                break;
            pixels[j] = img_backcolor;
            j++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        // Marks the whole view dirty, so the next region update repaints everything.
        repaintRegion(true);
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public void putPixel(int color) {
        // A position of -1 makes this the first pixel of a frame, and with autoFlush on, listeners
        // get newFrame before it is written.
        if(position == -1)
        {
            if(autoFlush)
            {
                fireNewFrame();
                position = 0;
                if(AbstractSession.counter != 0)
                    position = 0;
            } else
            {
                position = 0;
            }
        }
        // An out-of-range write is dropped, but the region is still marked and position still
        // advances.
        if(position >= 0 && position < pixels.length)
            pixels[position] = color;
        markDirty(1);
        position++;
        if(autoFlush)
            flushFrame();
    }

    @Override
    public void copyPixels(int from, int count) {
        // Copies front to back, so when from is below position and the ranges overlap, the source
        // run repeats: from 10, position 12, count 4 writes old 10, 11, 10, 11 into 12 to 15.
        if(position > pixels.length)
            return;
        // Example: with 100 pixels, from 90 and count 20, count becomes 10; the same clamp then
        // applies to the target side.
        if(from + count >= pixels.length)
            count = pixels.length - from;
        if(position + count >= pixels.length)
            count = pixels.length - position;
        int k = 0;
        do
        {
            if(k >= count)
                break;
            pixels[position + k] = pixels[from + k];
            k++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        markDirty(count);
        position += count;
        if(autoFlush)
            flushFrame();
    }

    @Override
    public void fillPixels(int color, int count) {
label0:
        {
            if(position >= pixels.length)
                break label0;
            // The run is cut off at the array end.
            if(position + count >= pixels.length)
                count = pixels.length - position;
            // A non-positive count or a negative position writes nothing and leaves position
            // unchanged.
            if(count <= 0 || position < 0 || count > pixels.length)
                break label0;
            Arrays.fill(pixels, position, position + count, color);
            markDirty(count);
            position += count;
            if(autoFlush)
                flushFrame();
        }
    }

    @Override
    public int getPixel(int i) {
        if(i >= 0 && i < pixels.length)
            return pixels[i];
        else
            return 0;
    }

    @Override
    public Object getPixelData() {
        return pixels;
    }

    @Override
    public void putPixels(int data[]) {
label0:
        {
            if(position == -1)
            {
                if(autoFlush)
                {
                   fireNewFrame();
                   position = 0;
                   if(AbstractSession.counter != 0)
                       position = 0;
                } else
                {
                    position = 0;
                }
            }
            // At or past the end, nothing is copied, flushed or marked, and position stays where
            // it is.
            if(position >= pixels.length)
                break label0;
            if(position >= 0)
            {
                // Copies only what fits between position and the array end.
                int j = position + data.length < pixels.length ? data.length : pixels.length - position;
                try
                {
                    System.arraycopy(data, 0, pixels, position, j);
                }
                catch(RuntimeException ignored) { }
            }
            // flushFrame runs before position advances, so it tests the position from before this
            // write; markDirty and the advance then use the full data length, even when the copy
            // was shortened.
            if(autoFlush)
                flushFrame();
            markDirty(data.length);
            position += data.length;
        }
    }

    @Override
    public int computeColorSum(int mask1, int mask2, int mask3, int shift1, int shift2, int shift3) {
        int sum = 0;
        int i = 0;
        do
        {
            // Visits the first pixelCount pixels while counter is 0; alpha is stripped first, and
            // pure black pixels add nothing.
            if(i >= pixelCount)
                break;
            int rgb = pixels[i] & 0xffffff;
            if(rgb != 0)
            {
                // Each masked field is shifted and ORed together. With masks 0xff0000, 0xff00 and
                // 0xff and shifts 16, 8 and 0, pixel 0x123456 gives 0x12 | 0x34 | 0x56 = 0x76.
                rgb = (rgb & mask1) >> shift1 | (rgb & mask2) >> shift2 | (rgb & mask3) >> shift3;
                sum += rgb;
                // Keeps the sum to 16 bits, as a running total modulo 65536.
                sum &= 0xffff;
            }
            i ++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        return sum;
    }

    @Override
    public int sumWithTable(short table[]) {
        int sum = 0;
        int index = 0;
        do
        {
            if(index >= pixelCount)
                break;
            int rgb = pixels[index] & 0xffffff;
            // The 24-bit colour is used directly as the table index; colours at or past the table
            // length add nothing and are printed after the prefix.
            if(rgb < table.length)
            {
                sum += table[rgb & 0xffffff];
                sum &= 0xffff;
            }
            if(rgb >= table.length || AbstractSession.counter != 0)
                System.out.println(prefix + rgb);
            index ++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        return sum;
    }

}
