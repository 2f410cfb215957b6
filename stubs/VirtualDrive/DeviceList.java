// Stand-in: the list of drives the native SCSI pass-through library returns from GetSupportedDevices.
package VirtualDrive;

import java.util.Vector;

public class DeviceList {
    public Vector ListOfDevices = new Vector();
}
