// Stand-in: the host viewer's video controller, told of decoding errors (the host implements it).
package com.ibm.asm.remotekvm;

public interface VideoController {
    void decodeError(int errorId, String message);
    void decodeError(int errorId, String message, Throwable cause);
}
