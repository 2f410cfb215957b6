package com.valtarex.render;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/**
 * Makes the colour model of the decoded pixels: one int per pixel, red, green and blue in its low three bytes
 * (the top byte the decoders set is not read, so every pixel is opaque).
 */
public class ColorModelFactory {
    public ColorModel create() {
        // There is no alpha mask, so 0xFF000000 and 0x00000000 both read as opaque black.
        return new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
    }
}
