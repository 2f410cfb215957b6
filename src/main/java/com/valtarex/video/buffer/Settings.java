/*
 * A process-wide flag, toggle, false until some code assigns it.
 */
package com.valtarex.video.buffer;

public class Settings {
    public static boolean toggle = false;
}
