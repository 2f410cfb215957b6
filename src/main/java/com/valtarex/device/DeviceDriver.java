/*
 * Contract for the backend that lists local devices and does sector I/O on them. DeviceManager
 * calls attach when the driver is set, listLocalDevices on each local refresh, releaseDevice
 * whenever a local device is unmapped or released, and reset from its own reset.
 */
package com.valtarex.device;

import java.io.IOException;

public interface DeviceDriver {
	public void attach(DeviceManager manager);
	public FileRequest[] listLocalDevices() throws IOException;
	public boolean canHandle(FileRequest device);
	public int readSectors(FileRequest device, long sector, int count, byte[] buf) throws IOException;
	public int writeSectors(FileRequest device, byte[] buf, long sector, int count) throws IOException;
	public int releaseDevice(FileRequest device);
	public byte[] getDeviceInfo(FileRequest device);
	public long getDeviceSize(FileRequest device);
	public int getBlockSize(FileRequest device);
	public boolean isReady(FileRequest device);
	public void connectDevice(FileRequest device) throws Exception;
	public void reset();
}
