// Stand-in: a drive entry of the native SCSI pass-through library (one local CD or removable drive
// the library reports); here each one is an entry of the virtualdrive.devices system property.
package VirtualDrive;

public class Device {
    public String PnpId;
    public String FilePathName;
    public String DriveName;
    public String BaseName;
    public int BlockSize;

    public Device(String pnpId, String filePathName, String driveName, int blockSize) {
        PnpId = pnpId;
        FilePathName = filePathName;
        DriveName = driveName;
        BaseName = driveName;
        BlockSize = blockSize;
    }

    public String toString() {
        return DriveName + " [" + PnpId + "] " + FilePathName + " (" + BlockSize + ")";
    }
}
