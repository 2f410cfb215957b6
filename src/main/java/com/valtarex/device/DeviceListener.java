/*
 * Receives DeviceManager notifications: local devices added or removed after a refresh, remote
 * list differences, status updates, and mapping changes. deviceMapped gets only the remote device,
 * while deviceUnmapped gets both.
 */
package com.valtarex.device;

public interface DeviceListener {
	public void localDeviceAdded(DeviceManager manager, FileRequest[] added);
	public void localDeviceRemoved(DeviceManager manager, FileRequest[] removed);
	public void deviceStatusUpdated(DeviceManager manager, DeviceStatus info);
	public void remoteDeviceListChanged(DeviceManager manager, TransferRequest[] added, TransferRequest[] removed);
	public void deviceMapped(DeviceManager manager, TransferRequest remoteDevice);
	public void deviceUnmapped(DeviceManager manager, FileRequest localDevice, TransferRequest remoteDevice);
}
