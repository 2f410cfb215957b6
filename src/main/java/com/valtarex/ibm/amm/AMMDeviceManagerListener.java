/*
 * Bridges device-manager callbacks to the owning component. A remote device list change logs a
 * message and wakes every thread waiting on the owner's request monitor, while map and unmap
 * events are forwarded as mapping-change notifications carrying the local device id. The other
 * callbacks do nothing.
 */
package com.valtarex.ibm.amm;

import com.valtarex.device.DeviceListener;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.DeviceStatus;
import com.valtarex.device.FileRequest;
import com.valtarex.device.TransferRequest;

/**
 * Listener class for local and remote device list updates.
 */
class AMMDeviceManagerListener implements DeviceListener {
    /**
     * Built once by the static initializer and logged on every remote list change.
     */
    private static final String stringTable;

	/**
	 * Creates a listener that reports to the given component.
	 */
	AMMDeviceManagerListener(AMMVMComponent owner) {
        this.owner = owner;
	}

	@Override
	public void localDeviceAdded(DeviceManager manager, FileRequest[] added) {
		// no op
	}

	@Override
	public void localDeviceRemoved(DeviceManager manager, FileRequest[] removed) {
		// no op
	}

	public void localDeviceListChanged(DeviceManager manager) {
			// no op
	}

	/*
	 * Wakes up every thread waiting for a device list update.
	 */
	@Override
	public void remoteDeviceListChanged(DeviceManager manager, TransferRequest[] added, TransferRequest[] removed) {
		owner.logInfo(stringTable);
		// notifyAll needs the monitor held; without it the call throws
		// IllegalMonitorStateException instead of releasing the owner's waiting threads.
		synchronized (owner.m_asyncRequestMonitor) {
			owner.m_asyncRequestMonitor.notifyAll();
		}
	}

	@Override
	public void deviceStatusUpdated(DeviceManager manager, DeviceStatus deviceStatus) {
		// no op
	}

	@Override
	public void deviceMapped(DeviceManager manager, TransferRequest remoteDevice) {
		// Only the remote device is passed here, so the id comes from its linked local device.
		owner.fireMappingChanged(remoteDevice.getLocalDevice().getId(), true);
	}

	@Override
	public void deviceUnmapped(DeviceManager manager, FileRequest localDevice, TransferRequest remoteDevice) {
		owner.fireMappingChanged(localDevice.getId(), false);
	}

    final AMMVMComponent owner;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with position, e.g. index 7 gives 7 % 5 = 2, mask 3.
            switch (i % 5) {
            case 0:
                mask = 28;
                break;
            case 1:
                mask = 23;
                break;
            case 2:
                mask = 3;
                break;
            case 3:
                mask = 43;
                break;
            default:
                mask = 7;
                break;
            }
            chars[i] ^= mask;
        }
        stringTable = new String(chars).intern();
    }
}
