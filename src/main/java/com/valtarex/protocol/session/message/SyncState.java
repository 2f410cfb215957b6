package com.valtarex.protocol.session.message;

import java.nio.ByteBuffer;

/**
 * The client's acknowledgement of decoded frames (body: the frame count, a big-endian int),
 * also the lock the session counts frames under. Up to holdBack frames are kept back and
 * acknowledged with the next one (0: each frame is acknowledged at once).
 */
public class SyncState extends Message {

    protected final int holdBack;
    protected int readyCount;
    protected int pendingCount;

    public SyncState(int holdBack) {
        this.holdBack = holdBack;
    }

    /** True while frames are still kept back. */
    public boolean isReady() {
        // With a holdBack of 0 this is never true, so each frame is acknowledged at once.
        return readyCount < holdBack;
    }

    /** Keeps frames back. */
    public void setReadyCount(int count) {
        // Adds to the frames already kept back; it does not replace them.
        readyCount += count;
    }

    /** Frames to acknowledge now, with those kept back. */
    public void setPendingCount(int count) {
        // The kept-back frames are added in and cleared: with 2 kept back and a count of 1, the
        // message sends 3 and then keeps none back.
        pendingCount = count + readyCount;
        readyCount = 0;
    }

    @Override
    public int getType() {
        return SYNC_STATE;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(4).putInt(pendingCount).array();
    }
}
