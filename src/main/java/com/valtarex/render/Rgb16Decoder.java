/*
 * Decodes literal pixels of 15-bit RGB: seven bits from the op byte and eight from the next byte.
 * The constructor precomputes all 32768 ARGB values, each five-bit channel shifted into the top of
 * its byte. For example, value 0x7FFF gives 0xF8 in each channel, so 0xFFF8F8F8.
 */
package com.valtarex.render;

public class Rgb16Decoder extends AbstractImageDecoder {
    protected boolean useTable = true;
    private static final String label = "".intern();

    public Rgb16Decoder() {
        int flag = sentinel;
        if (this.useTable) {
            // Lookup table from 15-bit RGB to opaque 32-bit ARGB.
            this.palette = new int[32768];
            int index = 0;
            do {
                if (index >= this.palette.length) {
                    break;
                }

                this.palette[index] = (0xFF000000 | (index & 0x7C00) >>> 7 << 16 | (index & 0x3E0) >>> 2 << 8 | ((index & 0x1F) << 3 & 0xFF));

                index++;
            } while (flag == 0);
        }
    }

    @Override
    void decodeLiteral(int code) {
        int high = code & 0x7F;
        if (this.dataPos >= this.image.getLength()) {
            this.feeder.fill();
            if (!(this.feeder.current() instanceof CodedImage)) {
                return;
            }
            if (this.restartPending)
                return;
        }
        // The byte sign is masked off again when the value is assembled, so a low byte of 0x80
        // adds 128, not -128.
        int low = (byte) (this.data[(this.dataPos++)] & 0xFF);

        // The high seven bits come from the op byte, giving an index from 0 to 32767 that always
        // fits the table.
        int value = high << 8 | low & 0xFF;
        int color;
        if (this.useTable) {
            color = this.palette[value];
        } else
            color = 0xFF000000 | (value & 0x7C00) >>> 7 << 16 | (value & 0x3E0) >>> 2 << 8 | ((value & 0x1F) << 3 & 0xFF);

        this.frameBuffer.putPixel(color);
        this.pixelCount += 1;
        this.outCount += 1;
        if (debug) {
            this.debugMessage = (""
                    + this.opCount + label + Integer.toHexString(color) + "");
        }

        // Subclasses can react to each literal pixel through this hook.
        onPixelWritten();
    }

    @Override
    public int getBytesPerPixel() {
        return 2;
    }
}
