package com.valtarex.logging;

/**
 * A rectangle given by its edges; an inverted one (right below left or
 * bottom above top) is empty and grows to the first rectangle included.
 */
public class Region {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public boolean isEmpty() {
        // Zero width or height is empty too, since right and bottom are excluded.
        return right <= left || bottom <= top;
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Grows to the bounding box of both. To start from nothing, first set an inverted region such
     * as MAX_VALUE for left and top and MIN_VALUE for right and bottom.
     */
    public void include(int left, int top, int right, int bottom) {
        set(Math.min(this.left, left), Math.min(this.top, top), Math.max(this.right, right), Math.max(this.bottom, bottom));
    }

    public void copyFrom(Region region) {
        set(region.left, region.top, region.right, region.bottom);
    }
}
