/*
 * debugEnabled seeds FrameDecoder.debug when a decoder is made, so it must be set before then.
 */
package com.valtarex.video.buffer.debug;

public class Settings {
    public static boolean debugEnabled = false;
}
