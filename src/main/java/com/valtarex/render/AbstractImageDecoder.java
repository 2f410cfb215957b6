/*
 * Decodes a byte stream of pixel operations into an IntFrameBuffer, one operation per decodeOp
 * call. attach stores the buffer and registers the decoder as its frame listener, and init binds a
 * CodedImage, restarts reading at offset zero and resizes the buffer when the image dimensions
 * differ and lie between 1 and 4096. decodeOp reads an op byte and chooses by its top three bits
 * between skipping pixels, copying from the row above, filling with the previous pixel, two-colour
 * bit patterns, or a literal colour that subclasses decode. When the data runs out in the middle
 * of an operation, feeder.fill is asked for more, and the operation stops early if the feeder's
 * current item is not a CodedImage. Each operation adds to the inherited pixelCount and outCount,
 * and decodeOp returns the pixels written.
 */
package com.valtarex.render;

import com.valtarex.video.buffer.CodedSource;
import com.valtarex.video.buffer.FrameDecoder;
import com.valtarex.video.buffer.FrameListener;
import com.valtarex.video.buffer.FrameSource;
import com.valtarex.video.buffer.IntFrameBuffer;

import java.io.IOException;

public abstract class AbstractImageDecoder extends FrameDecoder implements FrameListener {
    protected CodedImage image;
    /**
     * Scratch arrays reused by decodeTwoColor for the four pixels of the op byte and the seven of
     * each extension byte, so no array is allocated per operation.
     */
    int[] quad = new int[4];
    int[] group = new int[7];
    /**
     * Colour table read by pixelAt; subclasses fill it, and it stays null if they do not.
     */
    protected int[] palette;
    /**
     * When false, the two-colour and count readers stop at the end of the current data instead of
     * asking the feeder for more.
     */
    protected boolean continuable = true;
    protected byte mode = 0;
    protected boolean pendingReset = false;

    public static int sentinel = 0;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public AbstractImageDecoder() {}

    @Override
    public void attach(FrameSource source) {
        this.frameBuffer = ((IntFrameBuffer) source);
        this.frameBuffer.addFrameListener(this);
    }

    public int pixelAt(int index) {
        // Indexes outside the table give 0 instead of throwing.
        if ((index >= 0) && (index < this.palette.length)) {
            return this.palette[index];
        }

        return 0;
    }

    @Override
    public int decodeOp() throws IOException {
        int flag = sentinel;
        int startCount = this.pixelCount;
        // A frame is marked ready whenever the pending count is anything other than exactly one,
        // including zero.
        if (this.frameBuffer.getPendingFrames() != 1) {
            this.frameBuffer.markFrameReady();
        }
        // The data array is read again from the image on every call rather than kept from earlier
        // calls.
        this.data = this.image.getData();
        if ((this.data == null) || (this.dataPos >= this.image.getLength())) {
            this.feeder.fill();
            if (!(this.feeder.current() instanceof CodedImage)) {
                return 0;
            }
        }

        // A null array here means fill brought no data even though the feeder holds an image,
        // reported as -1 to tell it apart from the 0 returned when no image arrived.
        if (this.data == null) {
            return -1;
        }

        // A restart requested by init or during the previous op is handled before the next byte is
        // read, so no op runs on stale buffer state.
        if (this.restartPending) {
            reset();
            this.restartPending = false;
        }

        if (this.dataPos > this.image.getLength()) {
            throw new IOException(strings[2] + this.dataPos + strings[3] + this.image.getLength());
        }

        // bytesRead counts every byte consumed, including the count extension bytes that readCount
        // takes.
        byte op = this.data[(this.dataPos++)];
        this.bytesRead += 1L;
        // The top three bits select the operation; a set top bit alone marks a literal pixel.
        switch ((byte) (op & 0xFFFFFFE0)) {
            case 0:
                copyPrevious(op);
                if (flag == 0) {
                    break;
                }
            case 64:
                copyFromAbove(op);
                if (flag == 0) {
                    break;
                }
            case 32:
                copyNearby(op);
                if (flag == 0) {
                    break;
                }
            case 96:
                decodeTwoColor(op);
                if (flag == 0) {
                    break;
                }
            default:
                if ((op & 0x80) != 0) {
                    decodeLiteral(op);
                }
                break;
        }

        this.opCount += 1;
        // Checked again because a fill during the op can set restartPending, and the reset must
        // happen before the next call reads data.
        if (this.restartPending) {
            reset();
            this.restartPending = false;
        }

        // The result is the pixels this op produced, for example 4 for a two-colour op with no
        // extension bytes.
        return this.pixelCount - startCount;
    }

    abstract void decodeLiteral(int code);

    void copyPrevious(int code) {
        // Advances the write position without writing, so those pixels keep whatever the buffer
        // already held.
        int count = readCount(code);
        this.pixelCount += count;
        this.outCount += count;
        if (debug) {
            this.debugMessage = ("" + this.opCount + strings[12] + count + "");
        }

        this.frameBuffer.setPosition(this.frameBuffer.getPosition() + count);
    }

    void copyFromAbove(int code) {
        int flag = sentinel;
        int count = readCount(code);
        // The pixel one full row above the write position; it is negative while writing the first
        // row.
        int source = this.frameBuffer.getPosition() - this.frameBuffer.getWidth();
        this.pixelCount += count;
        this.outCount += count;
        copy:
        {
            // On the first row nothing is copied, but the counters have already grown by count.
            if (source >= 0) {
                this.frameBuffer.copyPixels(source, count);
                if (flag == 0) {
                    break copy;
                }
            }
            if (debug) {
                this.debugMessage = ("" + this.opCount + strings[13] + count + "");
            }
        }

        if (debug) {
            this.debugMessage = ("" + this.opCount + strings[14] + count + "");
        }
    }

    void copyNearby(int code) {
        int count = readCount(code);
        this.pixelCount += count;
        this.outCount += count;
        if (debug) {
            this.debugMessage = ("" + this.opCount + strings[1] + count + "");
        }

        int previous = this.frameBuffer.getPosition() - 1;
        // At position zero there is no previous pixel, so the fill colour falls back to 0.
        int color = previous < 0 ? 0 : this.frameBuffer.getPixel(previous);
        this.frameBuffer.fillPixels(color, count);
    }

    void decodeTwoColor(int code) {
        int flag = sentinel;
        // The colour just before the write position is the base colour of the pattern.
        int current = this.frameBuffer.getPixel(this.frameBuffer.getPosition() - 1);
        int other = current;
        // The search starts at the earlier of the previous pixel and the buffer's safe position,
        // and other stays equal to current if no differing pixel is found.
        int index = this.frameBuffer.getPosition() - 1 < this.frameBuffer.getSafePosition() ? this.frameBuffer.getPosition() - 1 : this.frameBuffer.getSafePosition();
        // Search backwards for the nearest pixel that differs from the current colour.
        do {
            if (index < 0) {
                break;
            }

            int pixel = this.frameBuffer.getPixel(index);
            if (pixel != current) {
                other = pixel;
                if (flag == 0) {
                    break;
                }
            }
            index--;
        } while (flag == 0);

        // The low four bits map to four pixels, bit 3 first: op 0x6A has bits 1010, giving other,
        // current, other, current, and its bit 0x10 is clear, so no extension bytes follow.
        this.quad[0] = ((code & 0x8) != 0 ? other : current);
        this.quad[1] = ((code & 0x4) != 0 ? other : current);
        this.quad[2] = ((code & 0x2) != 0 ? other : current);
        this.quad[3] = ((code & 0x1) != 0 ? other : current);
        this.frameBuffer.putPixels(this.quad);
        this.pixelCount += 4;
        this.outCount += 4;
        // Each extension byte adds seven pixels from bits 6 to 0, and a set bit 7 means another
        // byte follows.
        if ((code & 0x10) != 0) {
            int extra = 0;
            byte bits;
            do {
                // At the end of final or non-continuable data, the loop stops without writing more
                // extension pixels.
                if (this.dataPos >= this.image.getLength()) {
                    if ((!this.continuable) || (this.image.isFinal()))
                        break;
                    this.feeder.fill();
                    if (!(this.feeder.current() instanceof CodedImage)) {
                        return;
                    }

                    if (this.restartPending) {
                        break;
                    }
                }

                bits = this.data[(this.dataPos++)];
                this.group[0] = ((bits & 0x40) != 0 ? other : current);
                this.group[1] = ((bits & 0x20) != 0 ? other : current);
                this.group[2] = ((bits & 0x10) != 0 ? other : current);
                this.group[3] = ((bits & 0x8) != 0 ? other : current);
                this.group[4] = ((bits & 0x4) != 0 ? other : current);
                this.group[5] = ((bits & 0x2) != 0 ? other : current);
                this.group[6] = ((bits & 0x1) != 0 ? other : current);
                this.pixelCount += 7;
                this.outCount += 7;
                extra += 7;
                this.frameBuffer.putPixels(this.group);
            } while ((bits & 0x80) != 0);

            if (debug)
                this.debugMessage = ("" + this.opCount + strings[0] + (extra + 4) + "");
        } else if (debug) {
            this.debugMessage = ("" + this.opCount + strings[0] + 4 + "");
        }
    }

    /**
     * Returns the run length: the low five bits of the op, plus five more bits from each following
     * byte that carries the same top three bits, for at most four such bytes.
     */
    int readCount(int code) {
        int flag = sentinel;
        byte opBits = (byte) (code & 0xFFFFFFE0);
        int count = code & 0x1F;
        int shift = 1;
        // With final data and nothing left, the five-bit count from the op byte is used alone.
        if (this.dataPos >= this.image.getLength()) {
            if (this.image.isFinal()) {
                return count;
            }

            this.feeder.fill();
            if (!(this.feeder.current() instanceof CodedImage)) {
                return 0;
            }
        }

        // Following bytes with the same operation bits extend the count by five bits each.
        while (shift < 5) {
            byte next = this.data[this.dataPos];
            if ((byte) (next & 0xFFFFFFE0) != opBits) {
                break;
            }
            this.dataPos += 1;
            this.bytesRead += 1L;
            // Example: op 0x03 followed by 0x02 with the same top bits gives 3 | 2 << 5 = 67.
            count |= (next & 0x1F) << shift++ * 5;
            if (this.dataPos >= this.image.getLength()) {
                if ((!this.continuable) || (this.image.isFinal()))
                    break;
                this.feeder.fill();
                if (!(this.feeder.current() instanceof CodedImage)) {
                    return 0;
                }

                // A restart during fill abandons the run, returning 0 so no pixels are counted.
                if (this.restartPending) {
                    return 0;
                }
            }

            if (flag != 0) {
                break;
            }
        }

        return count;
    }

    public void init(CodedSource source, boolean restart, boolean option) {
        this.image = ((CodedImage) source);
        this.data = source.getData();
        // Decoding of the newly bound image starts from its first byte.
        this.dataPos = 0;
        this.restartPending = restart;
        if ((this.frameBuffer.getWidth() != this.image.getImageWidth()) || (this.frameBuffer.getHeight() != this.image.getImageHeight())) {
            // Out-of-range dimensions are only reported; the buffer keeps its current size.
            if ((this.image.getImageWidth() <= 0) || (this.image.getImageWidth() > 4096) || (this.image.getImageHeight() <= 0) || (this.image.getImageHeight() > 4096)) {
                String message = strings[8] + this.image.getImageWidth() + strings[5] + this.image.getImageHeight();
                System.out.println(message);
                if ((debug) && (this.logger != null)) {
                    this.logger.warning(message, null);
                }
            } else {
                if ((debug) && (this.logger != null)) {
                    this.logger.warning(strings[6] + this.image.getImageWidth() + "" + this.image.getImageHeight() + strings[4] + this.frameBuffer.getWidth() + "" + this.frameBuffer.getHeight() + "", null);
                }

                // Resizing happens only for a valid size that differs from the current one.
                this.frameBuffer.setSize(this.image.getImageWidth(), this.image.getImageHeight());
            }
        }

        if ((debug) && (this.logger != null))
            this.logger.warning(strings[11] + this.image.getLength() + strings[10] + this.image.getBlockCount() + strings[7] + this.image.isFinal() + strings[9] + this.opCount + "", null);
    }

    @Override
    public void reset() {
        // Clears this class's own pending flag before the base reset runs.
        this.pendingReset = false;
        super.reset();
    }

    /**
     * Hook that Rgb16Decoder calls after each literal pixel; it does nothing here.
     */
    protected void onPixelWritten() {
    }
}
