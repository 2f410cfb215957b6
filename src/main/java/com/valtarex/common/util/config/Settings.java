/*
 * Holds one global flag, off until some code sets it.
 */
package com.valtarex.common.util.config;

public class Settings {
    public static boolean enabled = false;
}
