/*
 * Holds one static flag, false at start, shared program-wide.
 */
package com.valtarex.protocol.video.buffer;

public class Settings {
    public static boolean altToggle = false;
}
