package com.valtarex.video.decompressor;

import com.valtarex.video.buffer.DisplayListener;
import com.valtarex.video.buffer.debug.Settings;
import com.valtarex.video.render.FrameDecoder;
import com.valtarex.render.PixelImageSource;
import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Decodes incoming video frames and delivers them through an ImageProducer. Decoding runs in a separate
 * DecoderThread.
 */
public class ValtarexDVCDecoder implements Decoder, DisplayListener {

    /** The decoders decompressor. */
    private FrameDecoder frameDecoder;

    /**
     * The controller that receives decode errors.
     */
    protected VideoController videoController;

    protected ArrayList decoderListeners = new ArrayList();

    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private PixelImageSource display;

    protected DecoderThread decoderThread;

    protected int lastWidth = 0;

    protected int lastHeight = 0;

    /*
     * Decoded message strings.
     */
    private static final String[] privateStrings;

    public static final String[] publicStrings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(prepare(encoded[index]));
        }
        privateStrings = strings;

        String[] shared = new String[1];
        shared[0] = decode(prepare(""));
        publicStrings = shared;
    }

    public ValtarexDVCDecoder() {
        System.out.println(privateStrings[1]);
        display = new PixelImageSource();
        this.frameDecoder = new FrameDecoder(display);
        frameDecoder.setMode(2);
        display.setListener(this);

        // Count decoder instances when the debug flag is set
        if (Settings.debugEnabled) {
            DecoderThread.counter++;
        }
    }

    public void startDecoder() {
        // begin decoding
        decoderThread = new DecoderThread(frameDecoder, this);
        decoderThread.start();
    }

    public void stopDecoder() {
        decoderThread.stopThread();
    }

    /**
     * Adds the supplied propertyChangeListener to the list of property change listeners.
     * 
     * @param propertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * Removes the supplied propertyChangeListener from the list of property change listeners.
     * 
     * @param propertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
    }

    /**
     * Checks if the supplied propertyChangeListener exists in the list of property change listeners.
     * 
     * @param propertyChangeListener
     * @return true if the listener is registered
     */
    public boolean isPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == propertyChangeListener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processes an incoming frame update. The first twelve bytes are a header that starts with the frame width and
     * height.
     */
    public void update(int bytesAvailable, byte[] data) {
        if (bytesAvailable <= FrameDecoder.HEADER_SIZE || data == null || bytesAvailable > data.length) {
            videoController.decodeError(1, privateStrings[8] + bytesAvailable);
            return;
        }

        int width = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int height = (data[2] & 0xff) << 8 | data[3] & 0xff;

        int headerValue = (data[4] & 0xff) << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8 | data[7] & 0xff;

        int rectCount = (data[8] & 0xff) << 8 | data[9] & 0xff;

        int mandatory = (data[10] & 0xff & 0x80) > 0 ? 1 : 0;

        int dirty = (data[10] & 0xff & 0x40) > 0 ? 1 : 0;

        if (width != lastWidth || height != lastHeight) {
            // Resolution changed, resize the image source
            display.resize(width, height);
            lastWidth = width;
            lastHeight = height;
        }

        frameDecoder.decode(data, 0, bytesAvailable);
    }

    /**
     * Associates a VideoController with this decoder. At most one VideoController is associated with the decoder at any
     * given time.
     * 
     * @param videoController
     *            the VideoController to associate with this decoder instance.
     * @see #isVideoController
     */
    public void setVideoController(VideoController videoController) {
        this.videoController = videoController;
    }

    /**
     * Tests to see if the given object is associated with this decoder.
     * 
     * @param vc
     *            a VideoController to be tested for association with this decoder
     * @return whether the given vc is associated with this decoder
     */
    public boolean isVideoController(VideoController vc) {
        return this.videoController == vc;
    }

    /**
     * Returns the VideoController that is currently associated with this decoder or null if none is associated with the
     * decoder
     * 
     * @return the VideoController associated with this decoder or null if no controller is associated with the decoder
     */
    public VideoController getVideoController() {
        return this.videoController;
    }

    /**
     * Add a DecoderListener to the list
     * 
     * @param listener
     *            the listener to be added to this list of listeners.
     */
    public void addDecoderListener(DecoderListener listener) {
        synchronized (decoderListeners) {
            decoderListeners.add(listener);
        }
    }

    /**
     * Remove a DecoderListener from the list
     * 
     * @param listener
     *            the listener to be removed from this list of listeners
     */
    public void removeDecoderListener(DecoderListener listener) {
        synchronized (decoderListeners) {
            decoderListeners.remove(listener);
        }
    }

    /**
     * Test if a DecoderListener is part of the list.
     * 
     * @param listener
     *            the listener to be tested.
     * @return boolean true if the listener was part of the list, otherwise false.
     */
    public boolean isDecoderListener(DecoderListener listener) {
        return decoderListeners.contains(listener);
    }

    /**
     * get descriptive decoder version string
     * 
     * @return the version string
     */
    public String getDecoderVersionName() {
        return privateStrings[6];
    }

    /****************************** GETTERS ******************************************/

    public int getVideoHeight() {
        return display.getHeight();
    }

    public int getVideoWidth() {
        return display.getWidth();
    }

    public ImageProducer getImageProducer() {
        return display.getImageProducer();
    }

    public Rectangle triggerImageProducerUpdate() {
        if (display != null)
            return display.flushDirty();
        return null;
    }

    /**
     * This function fires the event that the image producer has changed.
     */
    @Override
    public void notifyImageProducerChanged() {
        ImageProducer producer = display.getImageProducer();
        if (producer != null) {
            propertyChangeSupport.firePropertyChange(privateStrings[11], null, producer);
        }
    }

    @Override
    public void notifyVideoSizeChanged(int width, int height) {
        synchronized (decoderListeners) {
            for (Iterator it = decoderListeners.iterator(); it.hasNext();) {
                DecoderListener listener = (DecoderListener) it.next();
                listener.videoSizeChanged(width, height);
            }
        }
    }

    @Override
    public void notifyNewFrame() {
        synchronized (decoderListeners) {
            for (Iterator it = decoderListeners.iterator(); it.hasNext();) {
                DecoderListener listener = (DecoderListener) it.next();
                listener.newFrameAction();
            }
        }
    }

    @Override
    public void notifyFrameComplete() {
        synchronized (decoderListeners) {
            for (Iterator it = decoderListeners.iterator(); it.hasNext();) {
                DecoderListener listener = (DecoderListener) it.next();
                listener.frameCompleteAction();
            }
        }
    }

    public void IBM_handover_socketobj_to_vendor(Socket socket) {
        throw new RuntimeException(privateStrings[0]);
    }

    public void IBM_handover_socketobj_to_vendor(Socket remoteSocket, String password) {
        throw new RuntimeException(privateStrings[0]);
    }

    public short getLEDStatus() {
        throw new RuntimeException(privateStrings[10]);
    }

    public void ibmc_setVideoBandWidth(float bandwidth) throws IOException {
        throw new RuntimeException(privateStrings[2]);
    }

    public void sendButtonPress(int x, int y, int buttonMask, boolean extended1, boolean extended2,
            boolean extended3) throws IOException {
        throw new RuntimeException(ValtarexDVCDecoder.privateStrings[5]);
    }

    public void sendButtonRelease(int x, int y, int buttonMask, boolean extended1,
            boolean extended2, boolean extended3) throws IOException {
        throw new RuntimeException(ValtarexDVCDecoder.privateStrings[3]);
    }

    public void sendKeyPress(int keysym) throws IOException {
        throw new RuntimeException(privateStrings[4]);
    }

    public void sendKeyRelease(int keysym) throws IOException {
        throw new RuntimeException(privateStrings[7]);
    }

    public void sendMouseLocation(int x, int y) throws IOException {
        throw new RuntimeException(privateStrings[9]);
    }

    @Override
    public void onDirtyRegion(int x, int y, int width, int height) {
    }

    public void close() {
        throw new RuntimeException(privateStrings[12]);
    }

    /**
     * First decoding step: a single character string gets its character xor'd with 0x38; others pass unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x38;
        return chars;
    }

    /**
     * Second decoding step: every character is xor'd with a five byte repeating key.
     */
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }

}
