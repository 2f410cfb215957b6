/*
 * Holds one static switch, false until it is set.
 */
package com.valtarex.protocol.video.config;

public class Settings {
    public static boolean toggled = false;
}
