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
        setSize(820, 620);
        clear();
    }

    @Override
    public void setSize(int x, int y) {
        pixels = new int[x * y];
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
        super.setSize(x, y);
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
        repaintRegion(true);
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public void putPixel(int i) {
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
        if(position >= 0 && position < pixels.length)
            pixels[position] = i;
        markDirty(1);
        position++;
        if(autoFlush)
            flushFrame();
    }

    @Override
    public void copyPixels(int i, int j) {
        if(position > pixels.length)
            return;
        if(i + j >= pixels.length)
            j = pixels.length - i;
        if(position + j >= pixels.length)
            j = pixels.length - position;
        int k = 0;
        do
        {
            if(k >= j)
                break;
            pixels[position + k] = pixels[i + k];
            k++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        markDirty(j);
        position += j;
        if(autoFlush)
            flushFrame();
    }

    @Override
    public void fillPixels(int i, int j) {
label0:
        {
            if(position >= pixels.length)
                break label0;
            if(position + j >= pixels.length)
                j = pixels.length - position;
            if(j <= 0 || position < 0 || j > pixels.length)
                break label0;
            Arrays.fill(pixels, position, position + j, i);
            markDirty(j);
            position += j;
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
            if(position >= pixels.length)
                break label0;
            if(position >= 0)
            {
                int j = position + data.length < pixels.length ? data.length : pixels.length - position;
                try
                {
                    System.arraycopy(data, 0, pixels, position, j);
                }
                catch(RuntimeException ignored) { }
            }
            if(autoFlush)
                flushFrame();
            markDirty(data.length);
            position += data.length;
        }
    }

    @Override
    public int computeColorSum(int mask1, int mask2, int mask3, int shift1, int shift2, int shift3) {
        int consumedInt = 0;
        int i = 0;
        do
        {
            if(i >= pixelCount)
                break;
            int j = pixels[i] & 0xffffff;
            if(j != 0)
            {
                j = (j & mask1) >> shift1 | (j & mask2) >> shift2 | (j & mask3) >> shift3;
                consumedInt += j;
                consumedInt &= 0xffff;
            }
            i ++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        return consumedInt;
    }

    @Override
    public int sumWithTable(short table[]) {
        int i = 0;
        int j = 0;
        do
        {
            if(j >= pixelCount)
                break;
            int k = pixels[j] & 0xffffff;
            if(k < table.length)
            {
                i += table[k & 0xffffff];
                i &= 0xffff;
            }
            if(k >= table.length || AbstractSession.counter != 0)
                System.out.println(prefix + k);
            j ++;
            if(AbstractSession.counter != 0)
                break;
        } while(true);
        return i;
    }

}
