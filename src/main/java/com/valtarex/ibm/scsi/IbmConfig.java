package com.valtarex.ibm.scsi;

import com.valtarex.device.DeviceManager;

/**
 * The device manager of the virtual media component: its local drives come
 * from the SCSI driver.
 */
public class IbmConfig extends DeviceManager
{
    public IbmConfig()
    {
        // Set in the constructor, so the driver is in place before any use.
        setDriver(new ScsiDriver());
    }
}
