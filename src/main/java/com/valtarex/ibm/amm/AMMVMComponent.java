package com.valtarex.ibm.amm;

import Valtarex.VirtualMedia;
import Valtarex.VirtualMediaListener;

import VirtualDrive.PassThroughCommand;

import com.valtarex.device.DeviceHost;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.FileRequest;
import com.valtarex.device.TransferRequest;
import com.valtarex.media.session.MediaSession;
import com.valtarex.ibm.scsi.DriveEntry;
import com.valtarex.ibm.scsi.IbmConfig;
import com.valtarex.ibm.scsi.ScsiDriver;
import com.valtarex.link.Connection;
import com.valtarex.link.ImageEntry;
import com.valtarex.net.SocketConnector;
import com.valtarex.video.buffer.config.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class AMMVMComponent implements VirtualMedia {

	public static final String VERSION = decode("");
	public static final String PROP_REFRESH_DEVICE_LIST = decode("");
	public static final int ERROR_SOCKET = 4;

	public static final int ERROR_WARNGING = 10;
	public static final int ERROR_GENERIC = 11;
	public static final int ERROR_DRIVE_MAPPING = 12;
	public static final int ERROR_NO_MEDIA_IN_DRIVE = 13;
	public static final int ERROR_SET_DEVICE_COUNT_FAILED = 14;

	protected static final String SYNC_REQUEST_NONE_PENDING = decode("");
	protected static final String SYNC_REQUEST_DEVICE_COUNTS = decode("");
	protected static final String SYNC_SET_DEVICE_COUNTS = decode("");

	protected boolean refreshDeviceListEnabled = false;

	protected final Object m_asyncRequestMonitor = new Object();
	public static final String CTXT = decode("");
	protected MediaSession m_avmpComponent;
	protected Socket m_socket;
	protected ArrayList m_listenerList = new ArrayList();
	private AMMDeviceManagerListener m_deviceManagerListener;
	protected AMMVMSessionListener m_vmSessionListener;
	protected int imageCount = 0;

	private static final String[] messages = decodeAll(new String[] {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "" });

	/**
	 * Decodes one encoded string constant of this class.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 86;
				break;
			case 1:
				mask = 39;
				break;
			case 2:
				mask = 78;
				break;
			case 3:
				mask = 96;
				break;
			default:
				mask = 122;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

	/**
	 * Decodes every entry of the given array in place.
	 */
	private static String[] decodeAll(String[] encoded) {
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = decode(encoded[i]);
		}
		return encoded;
	}

	/*******************************************************************************
	 * Simple librarized debug logging
	 ******************************************************************************/
	public void logInfo(String msg) {
		if (m_avmpComponent != null) {
			if (m_avmpComponent.getLogger().isEnabled()) {
				m_avmpComponent.getLogger().logInfo(CTXT, msg);
			}
			if (AVSPComponent.disabledFlag == 0)
				return;
		}
		System.out.println(msg);
	}

	/*******************************************************************************
	 * Simple librarized error logging
	 ******************************************************************************/
	public void logError(String msg, Throwable t) {
		if (m_avmpComponent != null) {
			if (m_avmpComponent.getLogger().isEnabled()) {
				Thread.currentThread().getId();
				System.identityHashCode(this);
				m_avmpComponent.getLogger().error(messages[54], msg, t);
			}
			if (AVSPComponent.disabledFlag == 0)
				return;
		}
		System.out.println(messages[55] + msg);
		if (t != null)
			t.printStackTrace();
	}

	public AMMVMComponent() {
		logInfo(messages[1]);
		m_avmpComponent = new MediaSession(new IbmConfig());

		m_deviceManagerListener = new AMMDeviceManagerListener(this);
		m_vmSessionListener = new AMMVMSessionListener(this);
		m_avmpComponent.addListener(m_vmSessionListener);

		String sysProp = PROP_REFRESH_DEVICE_LIST.length() == 0 ? null : System.getProperty(PROP_REFRESH_DEVICE_LIST, null);
		if (sysProp != null) {
			refreshDeviceListEnabled = Boolean.parseBoolean(sysProp.trim());
			logInfo(messages[0] + refreshDeviceListEnabled);
		}
		if (Settings.enabled) {
			AVSPComponent.disabledFlag++;
		}
	}

	/*******************************************************************************
	 * VirtualMediaInterface: addListener
	 ******************************************************************************/
	public void addListener(VirtualMediaListener listener) {
		logInfo(messages[42] + listener + "");
		m_listenerList.add(listener);
	}

	/*******************************************************************************
	 * VirtualMediaInterface: removeListener
	 ******************************************************************************/
	public void removeListener(VirtualMediaListener listener) {
		logInfo(messages[50] + listener + "");
		m_listenerList.remove(listener);
	}

	/**
	 * Tells all listeners that the mapping of a device changed.
	 */
	void fireMappingChanged(int deviceID, boolean mapped) {
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.mappingChanged(deviceID, mapped);
		}
	}

	/**
	 * Passes an error on to all listeners.
	 */
	void fireNotifyError(int errorCode, String errorMessage, Object errData) {
		logInfo(messages[56] + errorCode + messages[26] + errorMessage + "");
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.RDnotifyError(errorCode, errorMessage, errData);
		}
	}

	/**
	 * Passes a login response on to all listeners.
	 */
	void fireLoginResponse(int responseCode) {
		final String responseString;
		switch (responseCode) {
		case 100:
			responseString = messages[38];
			break;
		case 101:
			responseString = messages[35];
			break;
		case 102:
			responseString = messages[41];
			break;
		case 103:
			responseString = messages[37];
			break;
		case 120:
			responseString = messages[40];
			break;
		default:
			responseString = messages[36];
			break;
		}
		logInfo(messages[34] + responseCode + messages[39] + responseString + "");
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.loginResponse(responseCode);
		}
	}

	/*******************************************************************************
	 * VirtualMediaListener: fireImageListUpdated
	 ******************************************************************************/
	void fireImageListUpdated() {
		logInfo(messages[51]);
		List imageEntries = m_avmpComponent.getSession().listDevices();
		imageCount = imageEntries.size();

		int[] ids = new int[imageEntries.size()];
		String[] names = new String[imageEntries.size()];

		for (int i = 0; i < imageEntries.size(); ++i) {
			ImageEntry entry = (ImageEntry) imageEntries.get(i);
			ids[i] = entry.getId();
			names[i] = entry.getName();
		}

		for (int j = 0; j < m_listenerList.size(); j++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(j);
			listener.imageListResponse(ids, names);
		}
	}

	/**
	 * Passes the free and total image space on to all listeners.
	 */
	void fireImageSpaceUpdated(long free, long total) {
		logInfo(messages[27] + free + messages[26] + total + "");
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.imageSpaceResponse((int) free, (int) total);
		}
	}

	/*******************************************************************************
	 * VirtualMediaListener: fireUploadProgress
	 ******************************************************************************/
	void fireUploadProgress(int imageId, long procSize, long totalSize) {
		logInfo(messages[68] + imageId + messages[26] + procSize + messages[26] + totalSize + "");
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.uploadProgress((int) procSize, (int) totalSize);
		}
	}

	/*******************************************************************************
	 * VirtualMediaListener: fireUploadComplete
	 ******************************************************************************/
	void fireUploadComplete(int imageId) {
		logInfo(messages[25]);
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.uploadComplete(imageId);
		}
	}

	/*******************************************************************************
	 * VirtualMediaListener: fireDeleteComplete
	 ******************************************************************************/
	void fireDeleteComplete(int imageId) {
		logInfo(messages[31] + imageId + messages[32]);
		for (int i = 0; i < m_listenerList.size(); i++) {
			VirtualMediaListener listener = (VirtualMediaListener) m_listenerList.get(i);
			listener.deleteComplete(imageId);
		}
	}

	/**
	 * Interface method to tell session manager to handover control of the L2 socket
	 * to this end module. The socket is expected to be an SSL socket.
	 */
	public void IBM_handover_socketobj_to_vendor(Socket socket) {
		logInfo(messages[46]);

		String userName = messages[48];

		startConnection(socket, userName, false, false);

		// Retrieve and log some information on the SSL socket provided to us
		SSLSession sess = ((SSLSocket) socket).getSession();
		logInfo(messages[49] + sess.getPeerHost());
		logInfo(messages[45] + sess.getCipherSuite());
		logInfo(messages[47] + sess.getProtocol());
	}

	/**
	 * Begin a session with the Server using an existing l2 socket.
	 * 
	 * The socket must have already been bound and connected.
	 * 
	 * @param user
	 *            The name of the user connecting to the server.
	 * @param guest
	 *            Not used.
	 * @param readonly
	 *            Not used.
	 * 
	 * @see #close
	 */
	public void startConnection(Socket socket, String user, boolean guest, boolean readonly) {
		logInfo(messages[71]);
		try {
			m_socket = socket;
			DataInputStream inStream = new DataInputStream(socket.getInputStream());
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());

			InetSocketAddress sockAddr = (InetSocketAddress) socket.getRemoteSocketAddress();
			String hostname = sockAddr.getAddress().toString();
			int port = sockAddr.getPort();

			SocketConnector connector = new SocketConnector(hostname, port);
			connector.setLogger(m_avmpComponent.getLogger());
			socket = connector.connect(socket, 2, 5);
			logInfo(messages[72]);
			inStream = new DataInputStream(socket.getInputStream());
			outStream = new DataOutputStream(socket.getOutputStream());
			m_avmpComponent.start();
			m_avmpComponent.open(inStream, outStream);

			m_avmpComponent.getTransferManager().addListener(m_deviceManagerListener);
			((Connection) m_avmpComponent.getSession()).sendMessage(user, messages[69], "",
					1, 1, 0, false, connector.getCredentials());
		} catch (Exception io) {
			fireNotifyError(ERROR_SOCKET, messages[73], io);
			logError(messages[70] + io.getMessage(), io);
		}
	}

	/***********************************************************
	 * Close the connection and suspend the client.
	 **********************************************************/
	public void close() {
		logInfo(messages[29]);

		try {
			if (m_avmpComponent != null) {
				m_avmpComponent.close();
				if (m_socket != null) {
					m_socket.close();
				}
				m_avmpComponent.getTransferManager().reset();
			}
		} catch (IOException e) {
			fireNotifyError(ERROR_SOCKET, messages[30], e);
			logError(messages[28], e);
		}
	}

	/*******************************************************************************
	 * drive mapping: the index selects the device among the remote devices of the
	 * matching type; -1 selects the first free one.
	 * 
	 * Any indexed device that is already mapped cannot be used.
	 * 
	 * Returns the local device id if success
	 * Returns -1 if fail to find device indicated 
	 * Returns -2 if the PNP ID has no corresponding local device 
	 * Returns -3 if the RDOC slot is in use and cannot be mapped
	 * Returns -4 if the transmit to the Server fails
	 * 
	 ******************************************************************************/
	public int mapDrive(int type, String path, boolean readOnly, int deviceIndex) {
		logInfo(messages[7] + type + messages[13] + path);

		FileRequest local;
		int ret = 0;
		boolean bSlotInUse = false;

		boolean isRdoc = (type == 4 || type == 3 || type == 5);

		try {

			if (messages[4].length() > 0 && path.indexOf(messages[4]) == 0) {
				path = path.substring(4);
			}

			TransferRequest remote = findRemoteDeviceForType(type, deviceIndex);
			if (remote == null) {
				logError(messages[12] + type + messages[5], null);
				return -1;
			}

			String pnp = path;
			if (isRdoc) {
				pnp = messages[10];
			}

			DeviceManager manager = m_avmpComponent.getSession().getManager();

			manager.getLocalDevices();
			local = findLocalDeviceForPnpId(pnp);
			if (local == null) {
				logError(messages[11] + pnp, null);
				return -2;
			}

			if (!isRdoc) {
				DriveEntry driveEntry = (DriveEntry) local;
				PassThroughCommand.SelectDevice(driveEntry.getDriveInfo().PnpId, driveEntry.getDriveInfo().FilePathName);
				DeviceManager aDeviceManager = m_avmpComponent.getTransferManager();
				bSlotInUse = !aDeviceManager.acceptsDevice(local);
				PassThroughCommand.DeselectDevice(driveEntry.getDriveInfo().PnpId, driveEntry.getDriveInfo().FilePathName);
			}

			if (!isRdoc && bSlotInUse) {
				logError(messages[9] + path, null);
				m_avmpComponent.notifyError(103, messages[8], null);
				return -3;
			}

			if (remote.getLocalDevice() != null) {
				logError(messages[3], null);
				return -1;
			}

			switch (type) {
			case 3:
			case 4:
			case 5:
				ScsiDriver driver = (ScsiDriver) manager.getDriver();
				DriveEntry newDrive = driver.duplicateEntry((DriveEntry) (local));
				newDrive.setPath(path);

				driver.notifyRemoved(newDrive);

				if (type == 3) {
					newDrive.setType(105);
				}

				if (type == 4) {
					newDrive.setType(104);
				}
				
				if( type == 5) {
					newDrive.setType(104);
				}

				local = newDrive;
				break;
			}

			logInfo(messages[2]);
			DriveEntry driveEntry = (DriveEntry) local;
			PassThroughCommand.SelectDevice(driveEntry.getDriveInfo().PnpId, driveEntry.getDriveInfo().FilePathName);
			DeviceManager aDeviceManager = m_avmpComponent.getTransferManager();

			aDeviceManager.acceptsDevice(local);
			m_avmpComponent.transmit(local, remote, readOnly);
			deviceIndex = local.getId();
			logInfo(messages[6] + deviceIndex);
			ret = deviceIndex;
		} catch (Exception e) {
			ret = -4;
			fireNotifyError(ERROR_DRIVE_MAPPING,
					messages[14] + e.getMessage(), e);
		}
		return ret;
	}

	/*******************************************************************************
	 * Maps the given local device onto the given remote device.
	 ******************************************************************************/
	public void mapDrive(FileRequest local, TransferRequest remote, boolean readOnly) throws IOException {
		DriveEntry driveEntry = (DriveEntry) local;
		PassThroughCommand.SelectDevice(driveEntry.getDriveInfo().PnpId, driveEntry.getDriveInfo().FilePathName);
		m_avmpComponent.transmit(local, remote, readOnly);
	}

	/*******************************************************************************
	 * drive unmapping: The index specified corresponds to the device indicies.
	 ******************************************************************************/
	public void unmapDrive(int index) {
		logInfo(messages[67] + index);
		DeviceManager manager = m_avmpComponent.getSession().getManager();
		FileRequest local = manager.getLocalDeviceById(index);
		// an image mapping's drive is not a local device: find it through its remote device
		List remotes = manager.getRemoteDevices();
		for (int i = 0; local == null && i < remotes.size(); i++) {
			FileRequest mapped = ((TransferRequest) remotes.get(i)).getLocalDevice();
			local = (mapped != null && mapped.getId() == index) ? mapped : null;
		}
		if (local.getRemoteDevice() != null) {
			m_avmpComponent.send(local.getRemoteDevice());
			DriveEntry driveEntry = (DriveEntry) local;
			PassThroughCommand.DeselectDevice(driveEntry.getDriveInfo().PnpId, driveEntry.getDriveInfo().FilePathName);
		}
	}
	
	public void unmapDrive(TransferRequest deviceToUnmap) {
		logInfo(messages[44] + deviceToUnmap.getName() +"\n");
		m_avmpComponent.send(deviceToUnmap);
	}

	/*******************************************************************************
	 * setDeviceCounts: Ask the server for a minimum number of devices of each
	 * supported type.
	 * 
	 * count_201: How many CD ROM virtual devices must be offered to the client
	 * count_202: How many removable disk virtual devices must be offered to the
	 * client
	 * 
	 * This is a synchronous method that will return only when the right devices are
	 * active, or after the timeout period is reached. Thus, it can take several
	 * seconds to complete.
	 ******************************************************************************/
	public void setDeviceCounts(int count_201, int count_202) {

		logInfo(messages[63] + count_201 + messages[26] + count_202 + "");

		synchronized (m_asyncRequestMonitor) {
			try {
				if (refreshDeviceListEnabled) {
					updateDeviceCounts();
				}
				DeviceHost host = m_avmpComponent.getSession();

				DeviceManager aDeviceManager = host.getManager();
				long start = System.currentTimeMillis();
				long timeout = m_avmpComponent.getTimeout();
				long end = start + timeout;

				host.selectPort(count_201, count_202);

				while (timeout > 0) {
					logInfo(messages[62] + getCDDeviceCount() + messages[61]
							+ getRemovableDeviceCount() + messages[60] + imageCount);
					m_asyncRequestMonitor.wait(2000);
					if (aDeviceManager.countType201() >= count_201 && aDeviceManager.countType202() >= (count_202 + imageCount)) {
						break;
					}
					timeout = end - System.currentTimeMillis();
				}

			} catch (Throwable t) {
				logError(messages[64], t);
				fireNotifyError(ERROR_SET_DEVICE_COUNT_FAILED, messages[59], t);
			}
			logInfo(messages[65]);
		}
	}

	public int Are_there_MappedRDrives() {
		if (refreshDeviceListEnabled) {
			updateDeviceCounts();
		}
		int numRD = 0;
		int numDevices = m_avmpComponent.getCdCount() + m_avmpComponent.getRemovableCount();

		if (numDevices > 0) {
			List totalDeviceList = m_avmpComponent.getRemoteDevices();
			for (int i = 0; i < numDevices; i++) {
				TransferRequest aTransferRequest = (TransferRequest) totalDeviceList.get(i);
				if (aTransferRequest.getState() == 1) {
					numRD++;
				}
			}
		}
		logInfo(messages[58] + numRD);
		return numRD;
	}

	/**
	 * getRemovableDeviceCount()
	 * 
	 * @return How many removable devices the media session reports.
	 */
	public int getRemovableDeviceCount() {
		if (refreshDeviceListEnabled) {
			updateDeviceCounts();
		}
		int removableCount = m_avmpComponent.getRemovableCount();
		logInfo(messages[33] + removableCount);
		return removableCount;
	}

	/**
	 * getCDDeviceCount()
	 * 
	 * @return How many CD devices the media session reports.
	 */
	public int getCDDeviceCount() {
		if (refreshDeviceListEnabled) {
			updateDeviceCounts();
		}
		int cdCount = m_avmpComponent.getCdCount();
		logInfo(messages[24] + cdCount);
		return cdCount;
	}

	/**
	 * Asks the media server to update device counts and waits for the answer or
	 * the timeout.
	 */
	protected void updateDeviceCounts() {
		logInfo(messages[52]);
		synchronized (m_asyncRequestMonitor) {
			try {

				m_avmpComponent.scanRemoteDevices();
				m_asyncRequestMonitor.wait(m_avmpComponent.getTimeout());

			} catch (Throwable t) {
				logError(messages[53], t);
			}
		}
	}

	public MediaSession getAVMPComponent() {
		return m_avmpComponent;
	}

	public DeviceManager getDeviceManager() {
		return m_avmpComponent.getTransferManager();
	}

	/*******************************************************************************
	 * Delete an image from the Server.
	 * 
	 * The index is the numerical value of the drive in the image list
	 * corresponding to the image to delete.
	 ******************************************************************************/
	public void delete(int index) {
		logInfo(messages[43] + index + "");
		m_avmpComponent.deleteImage(index);
		fireDeleteComplete(index);
	}

	/*******************************************************************************
	 * Request a listing of the everything that has been loaded. The list is
	 * returned via imageListResponse.
	 ******************************************************************************/
	public void requestImageList() {
		logInfo(messages[66]);
		if (m_avmpComponent == null) {
			fireNotifyError(ERROR_SOCKET, messages[15], null);
			return;
		}
		m_avmpComponent.refresh();
	}

	public void requestRDOCSpace() {

		logInfo(messages[74]);
		if (m_avmpComponent == null) {
			fireNotifyError(ERROR_SOCKET, messages[15], null);
			return;
		}
		m_avmpComponent.requestSpace(0x10);
	}

	/*******************************************************************************
	 * Uploads a file to the Server.
	 * 
	 * @param srcDir
	 *            String
	 * @param destinationFileName
	 *            String
	 * @return int result code
	 ******************************************************************************/
	public int uploadImage(String srcDir, String destinationFileName) {

		logInfo(messages[21] + srcDir + messages[19] + destinationFileName);

		int ret = 100;

		if (m_avmpComponent == null) {
			fireNotifyError(ERROR_SOCKET, messages[15], null);
			return ret;
		}

		ret = m_avmpComponent.uploadFile(srcDir, destinationFileName);
		switch (ret) {
		case 120: {
			logError(messages[22], null);
			return 100;
		}
		case 121: {
			logError(messages[17], null);
			return 101;
		}
		case 122: {
			logError(messages[23], null);
			return 101;
		}
		case 123: {
			logError(messages[18], null);
			return 102;
		}
		case 124: {
			logError(messages[16], null);
			return 103;
		}
		case 125: {
			logError(messages[20], null);
			return 104;
		}

		default: {
			break;
		}
		}
		return ret;
	}

	/*******************************************************************************
	 * Uploads a floppy to the Server. Operation completes asynchronously.
	 * 
	 * @param destinationFileName
	 *            String
	 * @param floppyName
	 *            name of the local floppy device
	 * @return int result code
	 ******************************************************************************/

	public int uploadFloppy(String destinationFileName, String floppyName) {

		logInfo(messages[57] + destinationFileName + messages[19] + floppyName);

		FileRequest localDevice = null;

		DeviceManager manager = getDeviceManager();
		List list = manager.getLocalDevices();
		for (int i = 0; i < list.size(); i++) {
			if (((FileRequest) list.get(i)).getName().equalsIgnoreCase(floppyName)) {
				localDevice = (FileRequest) list.get(i);

				break;

			}
		}

		int ret = 100;

		if (localDevice != null) {
			ret = m_avmpComponent.downloadFile(destinationFileName, localDevice);
			switch (ret) {
			case 120: {
				logError(messages[22], null);
				return 100;
			}
			case 121: {
				logError(messages[17], null);
				return 101;
			}
			case 122: {
				logError(messages[23], null);
				return 101;
			}
			case 123: {
				logError(messages[18], null);
				return 102;
			}
			case 124: {
				logError(messages[16], null);
				return 103;
			}
			case 125: {
				logError(messages[20], null);
				return 104;
			}

			default: {
				break;
			}
			}
		}

		return ret;
	}

	/**
	 * Return if this component refreshes the device list before setting or
	 * measuring device counts.
	 */
	public boolean isRefreshDeviceListEnabled() {
		return refreshDeviceListEnabled;
	}

	/**
	 * Enable or disable refreshing the device list before setting or measuring
	 * device counts.
	 * 
	 * @param refreshDeviceListEnabled
	 */
	public void setRefreshDeviceListEnabled(boolean refreshDeviceListEnabled) {
		this.refreshDeviceListEnabled = refreshDeviceListEnabled;
	}

	/**
	 * Search the remote devices for a device of the remote type that corresponds
	 * to the requested VirtualMediaInterface type.
	 * 
	 * @param aType
	 *            The VMI device type requested. This implies looking for the remote
	 *            device type as either CD_ROM(201) or REMOVABLE(202).
	 * @param aIndex
	 *            The position among the devices of that type, or -1 for the first
	 *            free one.
	 * 
	 * @return the matching remote device, or null
	 */
	protected TransferRequest findRemoteDeviceForType(int aType, int aIndex) {
		int type = 202;
		if (aType == 1 || aType == 3) {
			type = 201;
		}
		List list = m_avmpComponent.getSession().getManager().getRemoteDevices();
		int count = 0;
		TransferRequest remote = null;
		for (int i = 0; i < list.size(); i++) {
			TransferRequest element = (TransferRequest) list.get(i);
			if (element.getType() == type) {
				if (aIndex == -1 && element.getLocalDevice() == null && (element.getState() == 0)) {
					// No index requested: take the first free device of this type.
					return element;
				} else {
					if (count == aIndex) {
						remote = element;
						break;
					}
					count++;
				}
			}
		}
		return remote;
	}

	/**
	 * Find the first local device with the specified PNP ID.
	 * 
	 * @param aPnpId
	 *            The PNP ID string for the device of interest.
	 * @return The first local device whose PNP ID equals aPnpId, or null.
	 */
	protected FileRequest findLocalDeviceForPnpId(String aPnpId) {
		FileRequest local = null;
		DeviceManager manager = m_avmpComponent.getSession().getManager();
		List list = manager.getLocalDevices();
		for (int i = 0; i < list.size(); i++) {
			DriveEntry element = (DriveEntry) list.get(i);
			if (element.getPnpId().equals(aPnpId)) {
				local = element;
				break;
			}
		}
		return local;
	}
}
