/*
 * Holds one process-wide switch, false until some code sets it.
 */
package com.valtarex.protocol.buffer.io;

public class Settings {
    public static boolean enabled = false;
}
