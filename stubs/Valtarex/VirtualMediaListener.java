// Stand-in: the host program's listener for virtual-media events (the host implements it).
package Valtarex;

public interface VirtualMediaListener {
    void mappingChanged(int deviceId, boolean mapped);
    void RDnotifyError(int errorCode, String message, Object data);
    void loginResponse(int responseCode);
    void imageListResponse(int[] ids, String[] names);
    void imageSpaceResponse(int free, int total);
    void uploadProgress(int done, int total);
    void uploadComplete(int imageId);
    void deleteComplete(int imageId);
}
