// Stand-in: the virtual-media interface of the host program that loads these plug-ins
// (the host hands it in; only the members its example calls are declared).
package Valtarex;

import java.net.Socket;

public interface VirtualMedia {
    void addListener(VirtualMediaListener listener);
    void removeListener(VirtualMediaListener listener);
    void IBM_handover_socketobj_to_vendor(Socket socket);
    void startConnection(Socket socket, String user, boolean guest, boolean readonly);
    void close();
    void setDeviceCounts(int cdCount, int removableCount);
    int getCDDeviceCount();
    int getRemovableDeviceCount();
    int Are_there_MappedRDrives();
    int mapDrive(int type, String path, boolean readOnly, int deviceIndex);
    void unmapDrive(int localId);
    int uploadImage(String imageName, String localFile);
    int uploadFloppy(String imageName, String floppyName);
    void requestImageList();
    void requestRDOCSpace();
    void delete(int index);
}
