// Stand-in: the host viewer's listener for decoder events (the host implements it).
package com.ibm.asm.remotekvm;

public interface DecoderListener {
    void videoSizeChanged(int width, int height);
    void newFrameAction();
    void frameCompleteAction();
    void notifyError(int errorId, String message, Object data);
    void ledStatusChanged(short ledStatus);
    void sessionStatus(int status);
}
