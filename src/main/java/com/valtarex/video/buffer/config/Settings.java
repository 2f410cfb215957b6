/*
 * Two process-wide flags, both false until some code assigns them.
 */
package com.valtarex.video.buffer.config;

public class Settings {
    public static boolean enabled = false;
    public static boolean legacyFlag = false;
}
