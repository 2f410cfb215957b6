/*
 * The environment a DeviceManager runs in. DeviceManager logs through getLogger and calls
 * scanRemoteDevices until a remote list arrives. It also manages event listeners and port
 * selection.
 */
package com.valtarex.device;

import com.valtarex.logging.AppLogger;

import java.io.IOException;
import java.util.List;

public interface DeviceHost {
	public DeviceManager getManager();
	public void scanRemoteDevices() throws IOException;
	public void addListener(DeviceEventListener listener);
	public void removeListener(DeviceEventListener listener);
	public void selectPort(int cdCount, int removableCount);
	public List listDevices();
	public AppLogger getLogger();
}
