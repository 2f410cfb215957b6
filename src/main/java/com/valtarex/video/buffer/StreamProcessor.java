package com.valtarex.video.buffer;

import java.io.IOException;

/**
 * A source of work that a decoding thread runs step by step.
 */
public interface StreamProcessor {
    /** Processes the next piece of work, waiting for one if need be; returns true when there is no more to do. */
    public boolean processNext() throws IOException;
}
