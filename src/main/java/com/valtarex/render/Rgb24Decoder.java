/*
 * Decodes literal pixels that carry 23 bits, seven from the op byte and two more bytes, into
 * opaque ARGB. For example, op 0xFF followed by 0xFF and 0xFF gives value 0x7FFFFF and colour
 * 0xFFFFFFFE.
 */
package com.valtarex.render;

public class Rgb24Decoder extends AbstractImageDecoder {
    private static final String label = "".intern();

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
        // Each of the two following bytes may need its own fill, because the data can end between
        // them.
        int middle = (byte) (this.data[(this.dataPos++)] & 0xFF);

        if (this.dataPos >= this.image.getLength()) {
            this.feeder.fill();
            if (!(this.feeder.current() instanceof CodedImage)) {
                return;
            }
            if (this.restartPending)
                return;
        }
        int low = (byte) (this.data[(this.dataPos++)] & 0xFF);

        int value = (high & 0xFF) << 16 | (middle & 0xFF) << 8 | low & 0xFF;

        // Unpack 8-bit red and green and 7-bit blue, shifted up one bit, from the 23 bits.
        int color = 0xFF000000 | (value & 0x7F8000) >>> 15 << 16 | (value & 0x7F80) >>> 7 << 8 | (value & 0x7F) << 1 & 0xFF;

        this.frameBuffer.putPixel(color);

        this.pixelCount += 1;
        this.outCount += 1;
        if (debug) {
            this.debugMessage = (""
                    + this.opCount + label + Integer.toHexString(color) + "");
        }
    }

    @Override
    public int getBytesPerPixel() {
        return 3;
    }
}
