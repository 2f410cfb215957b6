/*
 * Runs a background loop that keeps asking a StreamProcessor to process its next unit until it
 * reports completion or stopThread is called. Failures are passed to the owning decoder's video
 * controller as decode errors, and the counter value taken at start decides whether the loop
 * retries or exits after one.
 */
package com.valtarex.video.decompressor;

import com.valtarex.video.buffer.StreamProcessor;

public class DecoderThread extends Thread {

    public static int counter;

    protected StreamProcessor source;

    /**
     * Volatile so a write from stopThread on another thread is seen by the run loop.
     */
    volatile boolean stopRequested = false;

    protected ValtarexDVCDecoder decoder;

    private static final String[] privateStrings;

    static {
        String[] encoded = { "", "" };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        privateStrings = strings;
    }

    DecoderThread(StreamProcessor dataSource, ValtarexDVCDecoder decoder) {
        super(privateStrings[1]);
        this.decoder = decoder;
        this.source = dataSource;
    }

    /**
     * Processes the source until it signals completion or the thread is stopped.
     */
    @Override
    public void run() {
        // Read once, so later changes to counter do not affect this run: nonzero makes any error
        // end the loop, zero keeps retrying.
        int flag = counter;
        while (!stopRequested) {
            try {
                if (source.processNext()) {
                    // A true result means the source is done, so the loop ends after this pass.
                    stopRequested = true;
                }
            } catch (Throwable t) {
                decoder.getVideoController().decodeError(1, privateStrings[0], t);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    public void stopThread() {
        stopRequested = true;
        // notifyAll needs this monitor held, and it wakes any waiter on it; interrupt then breaks
        // a blocking wait or sleep.
        synchronized (this) {
            notifyAll();
        }
        interrupt();
    }

    /**
     * Every character is xor'd with a five byte repeating key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 36;
                    break;
            }
            // The key cycles every five characters; for example, index 7 gives 7 % 5 = 2, so it
            // uses the case 2 key.
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }

}
