// Stand-in: the decoder interface of the host viewer that loads these plug-ins
// (the host hands it in; only the members its examples call are declared).
package com.ibm.asm.remotekvm;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.Socket;

public interface Decoder {
    void IBM_handover_socketobj_to_vendor(Socket socket);
    void IBM_handover_socketobj_to_vendor(Socket socket, String authToken);
    void setVideoController(VideoController controller);
    void addDecoderListener(DecoderListener listener);
    void removeDecoderListener(DecoderListener listener);
    ImageProducer getImageProducer();
    Rectangle triggerImageProducerUpdate();
    int getVideoWidth();
    int getVideoHeight();
    void sendKeyPress(int keyCode) throws IOException;
    void sendKeyRelease(int keyCode) throws IOException;
    void sendButtonPress(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3) throws IOException;
    void sendButtonRelease(int x, int y, int buttonMask, boolean extended1, boolean extended2, boolean extended3) throws IOException;
    void sendMouseLocation(int x, int y) throws IOException;
    void ibmc_setVideoBandWidth(float bandwidthPercent) throws IOException;
    short getLEDStatus();
    void startDecoder();
    void stopDecoder();
    void update(int bytesAvailable, byte[] data);
    void close();
}
