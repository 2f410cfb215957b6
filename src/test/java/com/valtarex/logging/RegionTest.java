/*
 * Checks Region: set with left beyond right gives an empty region, include widens the bounds to
 * cover each rectangle it is given, and a zero-width set is empty again.
 */
package com.valtarex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegionTest {

    @Test
    public void anInvertedRegionIsEmptyAndGrowsToWhatItIncludes() {
        Region region = new Region();
        region.set(800, 600, 0, 0);
        assertTrue(region.isEmpty());

        region.include(10, 20, 11, 21);
        // The bounds become left min(10,5)=5, top min(20,30)=20, right max(11,8)=11 and bottom
        // max(21,31)=31.
        region.include(5, 30, 8, 31);
        assertFalse(region.isEmpty());
        assertEquals(5, region.left);
        assertEquals(20, region.top);
        assertEquals(11, region.right);
        assertEquals(31, region.bottom);

        region.set(3, 3, 3, 9);
        assertTrue(region.isEmpty());
    }
}
