package com.valtarex.protocol.video;

/**
 * The values of a mode message: compression levels (FULL, HALF) and colour modes,
 * RATE_1 (fewest colours) to RATE_7 (most).
 */
public class Bandwidth {
    /**
     * HALF and RATE_1 are both 1. Each is its own Integer object, so compare them with equals, not
     * ==.
     */
    public static final Integer FULL = new Integer(0);
    public static final Integer HALF = new Integer(1);
    public static final Integer RATE_1 = new Integer(1);
    public static final Integer RATE_2 = new Integer(2);
    public static final Integer RATE_3 = new Integer(3);
    public static final Integer RATE_4 = new Integer(4);
    public static final Integer RATE_5 = new Integer(5);
    public static final Integer RATE_6 = new Integer(6);
    public static final Integer RATE_7 = new Integer(7);
}
