package com.valtarex.ibm.scsi;

import VirtualDrive.Device;

import com.valtarex.device.DeviceManager;
import com.valtarex.device.FileRequest;

/**
 * A local drive reached through the SCSI pass-through library, or an image
 * file read through the drive it was copied from.
 */
public class DriveEntry extends FileRequest
{
    // when set, the driver's loops stop after their first pass
    public static boolean breakAfterFirst = false;

    protected Device device;
    protected String path;

    /**
     * Creates the entry of a drive reported by the library: a CD drive (101)
     * when its blocks are 2048 bytes, a removable drive (102) otherwise
     */
    public DriveEntry(Device device, int id)
    {
        // Block size decides the type: 2048 gives 101, 512 gives 102. The manager stays null until
        // set through the public field, so the driver-backed getters need it set first.
        this(id, device.BlockSize == 2048 ? 101 : 102, device.DriveName, device, null);
    }

    public DriveEntry(int id, int type, String baseName, Device device, DeviceManager sink)
    {
        super(id, type, baseName, sink);
        this.device = device;
        this.path = device.FilePathName;
    }

    public Device getDevice()
    {
        return device;
    }

    public Device getDriveInfo()
    {
        return device;
    }

    public String getPnpId()
    {
        return device.PnpId;
    }

    public String getPnpName()
    {
        return device.PnpId;
    }

    /**
     * The drive's own file until an image path is set
     */
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public Object getDescription()
    {
        // Adds the PnP id and the current path, image or drive file.
        return super.getDescription() + " " + device.PnpId + " " + path;
    }
}
