/*
 * Int frame buffer whose constructor clears again and dirties the view.
 */
package com.valtarex.video.buffer;

public class DefaultPixelBuffer extends IntFrameBuffer {

    public DefaultPixelBuffer() {
        clear();
    }
}
