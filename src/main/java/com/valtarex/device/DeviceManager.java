/*
 * Tracks local devices reported by a DeviceDriver and remote devices passed to
 * updateRemoteDevices, pairs them through mapDevice and unmapRemoteDevice, and tells each
 * registered DeviceListener about every change. Each set is held twice: a TreeMap keyed by id, and
 * a list rebuilt from that map's values so it stays in ascending id order. Each list also serves
 * as the lock for its set. Local devices are loaded on first access by any local getter. setHost
 * and setDriver must be called before updateLocalDevices, which reads the host's logger directly.
 * reset empties everything, including the listener list.
 */
package com.valtarex.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class DeviceManager {
	protected DeviceHost host;
	protected DeviceDriver driver;
	/**
	 * Keyed by Integer id, so adding a second device with the same id replaces the first one.
	 */
	protected TreeMap remoteDevicesById = new TreeMap();
	protected TreeMap localDevicesById = new TreeMap();
	/**
	 * Kept equal to remoteDevicesById.values() and also used as the lock for remote state. It is
	 * final so that lock object never changes; reset clears it in place.
	 */
	protected final ArrayList remoteDevices = new ArrayList();
	protected final ArrayList localDevices = new ArrayList();
	protected ArrayList listeners = new ArrayList();
	protected boolean loaded = false;
	protected boolean remoteScanned = false;

	public void setHost(DeviceHost host) {
		this.host = host;
	}

	/**
	 * Passing null throws a NullPointerException. The field is set before attach so the driver can
	 * already reach back through getDriver.
	 */
	public void setDriver(DeviceDriver driver) {
		this.driver = driver;
		driver.attach(this);
	}

	public DeviceDriver getDriver() {
		return driver;
	}

	public void addListener(DeviceListener l) {
		listeners.add(l);
	}

	/**
	 * Rebuilding the list from the map keeps id order and drops any older entry with the same id.
	 * For example, with ids 3 and 7 present, adding id 5 gives the list 3, 5, 7.
	 */
	public void addLocalDevice(FileRequest device) {
		synchronized (localDevices) {
			device.manager = this;
			localDevicesById.put(new Integer(device.getId()), device);
			localDevices.clear();
			localDevices.addAll(localDevicesById.values());
		}
	}

	public void removeLocalDevice(FileRequest device) {
		synchronized (localDevices) {
			localDevicesById.remove(new Integer(device.getId()));
			localDevices.remove(device);
		}
	}

	public void addRemoteDevice(TransferRequest r) {
		synchronized (remoteDevices){
			remoteDevicesById.put(new Integer(r.getId()), r);
			remoteDevices.clear();
			remoteDevices.addAll(remoteDevicesById.values());
		}
	}

	public void removeRemoteDevice(TransferRequest r) {
		synchronized (remoteDevices){
			remoteDevicesById.remove(new Integer(r.getId()));
			remoteDevices.remove(r);
		}
	}



	/**
	 * Diffs the driver's current list against localDevices. Dropped devices are unmapped and
	 * removed, new ones are added, and then the added and removed arrays are fired. Nothing is
	 * fired for an empty diff.
	 */
	public void updateLocalDevices() {
		host.getLogger().logInfo(classStrings[0x0002],
			classStrings[0x0003]
			+ remoteDevices.size()
			+ classStrings[0x0001]);
		// This exception is thrown before the try, so it reaches the caller instead of being
		// caught below.
		if (driver == null) {
			throw new RuntimeException(classStrings[0x0000]);
		}
		FileRequest[] devices = null;
		ArrayList removed;
		ArrayList added;
		FileRequest[] addedArray = null;
		FileRequest[] removedArray = null;
		try {
			devices = driver.listLocalDevices();

			// Starts as every known device. Each device the driver still reports is taken out of
			// this list, matched by equals, so whatever remains has disappeared. For example,
			// known [A, B] and reported [B, C] gives removed [A] and added [C].
			removed = new ArrayList(localDevices);
			added = new ArrayList();
			for (int i = 0; i < devices.length; i++) {
				// If we don't already have it, add it to the list of added devices
				if (!removed.remove(devices[i])) {
					added.add(devices[i]);
				}
			}
			for (int i = 0; i < removed.size(); i++) {
				FileRequest localDevice = (FileRequest)removed.get(i);

				// Unmap the remote device that corresponds to a local device
				// that's going away.
				TransferRequest remoteDevice = localDevice.getRemoteDevice();
				if (remoteDevice != null) {
					unmapRemoteDevice(remoteDevice);
				}
				removeLocalDevice(localDevice);
			}
			for (int i = 0; i < added.size(); i++) {
				FileRequest localDevice = (FileRequest)added.get(i);
				localDevice.manager = this;
				addLocalDevice(localDevice);
			}

			if (added.size() > 0) {
				// Convert the list of newly added devices to an array
				addedArray = (FileRequest[])added.toArray(new FileRequest[added.size()]);
				fireLocalDeviceAdded(addedArray);
			}
			if (removed.size() > 0) {
				removedArray = (FileRequest[])removed.toArray(new FileRequest[removed.size()]);
				fireLocalDeviceRemoved(removedArray);
			}
			loaded = true;
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Matches devices by id. A retained id keeps its old object, copying status and type from the
	 * new entry. Ids missing from the new list are unmapped and removed, and unseen ids are added.
	 * For example, old ids {1,2,3} and new ids {2,3,4} give added [4] and removed [1].
	 */
	public void updateRemoteDevices(ArrayList newDeviceList) {
		host.getLogger().logInfo(classStrings[0x0002],
			classStrings[0x0009]
			+ newDeviceList.size());
		ArrayList oldDeviceList = new ArrayList(remoteDevices);
		ArrayList addList = new ArrayList();
		for (int i = 0; i < newDeviceList.size(); i++) {
			boolean addFlag = true;
			TransferRequest newDevice = (TransferRequest) newDeviceList.get(i);
			for (int j=0; j < oldDeviceList.size(); j++) {
				TransferRequest oldDevice = (TransferRequest) oldDeviceList.get(j);
				if (oldDevice.getId() == newDevice.getId()) {
					// Found a match, don't add. This one stays in the list.
					addFlag = false;
					// Remove it from the list so that we can compare
					// the final list to the list we just built
					// and eliminate the removed items.
					oldDeviceList.remove(oldDevice);
					// Check for changes in status or type.
					if (oldDevice.getStatus() != newDevice.getStatus() || oldDevice.getType() != newDevice.getType()) {
						oldDevice.setStatus(newDevice.getStatus());
						oldDevice.setType(newDevice.getType());
						// Break the mapping if the status has changed to
						// something other than 1.
						if (oldDevice.getStatus() != 1) {
							// A status other than 1 drops the mapping.
							oldDevice.setMapping(null);
						}
					}
				}
			}
			if (addFlag) {
				addList.add(newDeviceList.get(i));
			}
		}

		// Anything still left in oldDeviceList had no id match, so it is unmapped before removal
		// and reported as removed.
		for (int i = 0; i < oldDeviceList.size(); i++) {
			TransferRequest remoteDevice = (TransferRequest) oldDeviceList.get(i);
			FileRequest localDevice = remoteDevice.getLocalDevice();
			// Unmap the local device that corresponds to a remote device
			// that's going away.
			if (localDevice != null) {
				unmapRemoteDevice(remoteDevice);
			}
			removeRemoteDevice(remoteDevice);
		}

		for (int i = 0; i < addList.size(); i++) {
			TransferRequest remoteDevice = (TransferRequest) addList.get(i);
			logInfo(classStrings[0x0008]
				+ remoteDevice.getId() + classStrings[0x0006]
				+ remoteDevice.getName() + classStrings[0x0007]
				+ remoteDevice.getDescription());
			addRemoteDevice(remoteDevice);
		}
		// Setting this stops getRemoteDevices from asking the host to scan again.
		remoteScanned = true;
		TransferRequest[] added = (TransferRequest[]) addList.toArray(new TransferRequest[addList.size()]);
		TransferRequest[] removed = (TransferRequest[]) oldDeviceList.toArray(new TransferRequest[oldDeviceList.size()]);
		logInfo(classStrings[0x0005]);
		fireRemoteDeviceListChanged(added, removed);
	}

	public boolean acceptsDevice(FileRequest device) {
		return driver.canHandle(device);
	}

	public List getRemoteDevices() {
		// remoteScanned is set only by updateRemoteDevices, so every call repeats the scan until a
		// list has been delivered. A scan failure is printed and the current list is still
		// returned.
		if (!remoteScanned && host != null) {
			try {
				host.scanRemoteDevices();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		synchronized(remoteDevices){
			// Returns a copy, so callers can iterate it while updates continue.
			return new ArrayList(remoteDevices);
		}
	}
	
	/**
	 * Counts remote devices of type 0xC9 whose status is 0 or 1. countType202 works the same way
	 * for type 0xCA.
	 */
	public int countType201() {
		synchronized(remoteDevices){
			int count = 0;
			for (int i=0; i < remoteDevices.size(); i++) {
				TransferRequest device = getRemoteDevice(i);
				if ((device.getType() == 0xC9) && 
					((device.getStatus() == 1) || (device.getStatus() == 0)))
				{
					count++;
				}
			}
			return count;
		}
	}

	public int countType202() {
		synchronized(remoteDevices){
			int count = 0;
			for (int i=0; i < remoteDevices.size(); i++) {
				TransferRequest device = getRemoteDevice(i);
				if ((device.getType() == 0xCA) && 
					((device.getStatus() == 1) || (device.getStatus() == 0)))
				{
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Returns null when the index is past the end. A negative index still throws from
	 * ArrayList.get.
	 */
	public TransferRequest getRemoteDevice(int i) {
		synchronized(remoteDevices){
			return (i < remoteDevices.size()) ? (TransferRequest)remoteDevices.get(i) : null;
		}
	}

	public TransferRequest getRemoteDeviceById(int id) {
		synchronized(remoteDevices){
			return (TransferRequest)remoteDevicesById.get(new Integer(id));
		}
	}

	/**
	 * May run a refresh first. The returned view wraps the live list, so it reflects later
	 * updates.
	 */
	public List getLocalDevices() {
		synchronized(localDevices) {
			if (!loaded) {
				updateLocalDevices();
			}
			synchronized(localDevices) {
				return Collections.unmodifiableList(localDevices);
			}
		}
	}

	public int getLocalDeviceCount() {
		synchronized(localDevices) {
			if (!loaded) {
				updateLocalDevices();
			}
			return localDevices.size();
		}
	}

	public FileRequest getLocalDevice(int i) {
		synchronized(localDevices){
			if (!loaded) {
				updateLocalDevices();
			}
			return (i < localDevices.size()) ? (FileRequest)localDevices.get(i) : null;
		}
	}

	public FileRequest getLocalDeviceById(int id) {
		synchronized(localDevices){
			if (!loaded) {
				updateLocalDevices();
			}
			return (FileRequest)localDevicesById.get(new Integer(id));
		}
	}

	/**
	 * Does nothing when the remote device has no local partner. Otherwise it clears both links,
	 * has the driver release the local device, and only then notifies listeners. It locks this
	 * object, not the device lists.
	 */
	public synchronized void unmapRemoteDevice(TransferRequest remoteDevice) {
		FileRequest localDevice = remoteDevice.getLocalDevice();
		if (localDevice != null) {
			remoteDevice.setLocalDevice(null);
			localDevice.setRemoteDevice(null);
			getDriver().releaseDevice(localDevice);
			fireDeviceUnmapped(localDevice, remoteDevice);
		}
	}

	/**
	 * New maps and a new listener list replace the old ones, so earlier listeners no longer
	 * receive events. Clearing the flags makes the next getters reload local devices and rescan
	 * remote ones.
	 */
	public void reset() {
		driver.reset();
		remoteDevicesById = new TreeMap();
		localDevicesById = new TreeMap();
		remoteDevices.clear();
		localDevices.clear();
		listeners = new ArrayList();
		loaded = false;
		remoteScanned = false;
	}

	/**
	 * Sets both links directly and fires deviceMapped, which passes only the remote device to
	 * listeners.
	 */
	public void mapDevice(FileRequest localDevice, TransferRequest remoteDevice) {
		localDevice.remoteDevice = remoteDevice;
		remoteDevice.localDevice = localDevice;
		fireDeviceMapped(localDevice, remoteDevice);
	}

	public void fireDeviceUnmapped(FileRequest localDevice, TransferRequest remoteDevice) {
		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).deviceUnmapped(this, localDevice, remoteDevice);
		}
	}

	public void fireDeviceStatusUpdated(DeviceStatus status) {
		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).deviceStatusUpdated(this, status);
		}
	}

	void fireDeviceMapped(FileRequest localDevice, TransferRequest remoteDevice) {
		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).deviceMapped(this, remoteDevice);
		}
	}

	public void fireLocalDeviceAdded(FileRequest[] addedArray) {
		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).localDeviceAdded(this, addedArray);
		}
	}

	public void fireLocalDeviceRemoved(FileRequest[] removedArray) {
		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).localDeviceRemoved(this, removedArray);
		}
	}

	/**
	 * Logs the full current remote list at FINE before notifying listeners.
	 */
	public void fireRemoteDeviceListChanged(TransferRequest[] added, TransferRequest[] removed) {
		logFine(classStrings[0x0004]);
		// Log the devices
		logRemoteDevices();

		for (int i = 0; i < listeners.size(); i++) {
			((DeviceListener)listeners.get(i)).remoteDeviceListChanged(this, added, removed);
		}
	}

	public void logRemoteDevices() {
		for (int i = 0; i < remoteDevices.size(); i++) {
			TransferRequest device = (TransferRequest) remoteDevices.get(i);
			logFine(classStrings[0x000b]
				+ device.getId() + classStrings[0x000a]
				+ device.getName() + classStrings[0x0007]
				+ device.getDescription());
		}
	}

	/**
	 * Does nothing when no host is set. logFine follows the same rule.
	 */
	public void logInfo(String message) {
		if (host != null) {
			host.getLogger().log(Level.INFO, classStrings[0x0002], message);
		}
	}

	public void logFine(String message) {
		if (host != null) {
			host.getLogger().log(Level.FINE, classStrings[0x0002], message);
		}
	}

	public void releaseLocalDevices() {
		synchronized(localDevices){
			DeviceDriver driver = getDriver();
			// The count is re-read on each pass. Because the lock is reentrant,
			// getLocalDeviceCount and getLocalDevice can take it again from inside this block.
			for (int i = 0; i < getLocalDeviceCount(); i++) {
				driver.releaseDevice(getLocalDevice(i));
			}
		}
	}

	/**
	 * Holds the log and exception texts used throughout this class, indexed by position.
	 */
	private static final String[] classStrings;
	static {
		String[] s = new String[12];
		/* 0 */ s[0] = "";
		/* 1 */ s[1] = "";
		/* 2 */ s[2] = "";
		/* 3 */ s[3] = "";
		/* 4 */ s[4] = "";
		/* 5 */ s[5] = "";
		/* 6 */ s[6] = "";
		/* 7 */ s[7] = "";
		/* 8 */ s[8] = "";
		/* 9 */ s[9] = "";
		/* 10 */ s[10] = "";
		/* 11 */ s[11] = "";
		// XORs each character with one of five masks chosen by its index modulo 5, then interns
		// the result.
		for (int i = 0; i < s.length; i++) {
			char[] cs = s[i].toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 62;
						break;
					case 1:
						mask = 77;
						break;
					case 2:
						mask = 81;
						break;
					case 3:
						mask = 40;
						break;
					default:
						mask = 58;
						break;
				}
				cs[j] = (char)(cs[j] ^ mask);
			}
			s[i] = new String(cs).intern();
		}
		classStrings = s;
	}

}
