package com.valtarex.video.buffer;

/**
 * A coded picture as the server sent it, read by the frame decoders.
 */
public interface CodedSource extends Message {
    /**
     * The array as held; for CodedImage, only [0, getLength()) is the stream.
     */
    public byte[] getData();
}
