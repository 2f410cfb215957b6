package com.valtarex.protocol.buffer;

import com.valtarex.protocol.video.Bandwidth;

/**
 * The compression levels of a mode message: DEFAULT is full compression.
 */
public class Modes {
    /**
     * Taken from Bandwidth.FULL, so both always hold the same value.
     */
    public static final Integer DEFAULT = Bandwidth.FULL;
}
