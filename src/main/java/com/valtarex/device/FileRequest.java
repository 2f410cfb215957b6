package com.valtarex.device;

/**
 * A local drive that can be mapped onto a remote virtual drive. Its sectors,
 * size and table of contents come from the driver of its manager.
 */
public class FileRequest implements DeviceStatus {
	/**
	 * Needs a manager with a driver before the size, block and contents getters are used; they ask
	 * the driver on every call.
	 */
	public DeviceManager manager;
	public TransferRequest remoteDevice;
	protected int id;
	protected int type;
	protected String name;
	protected String status = "";
	protected int transferred = 0;

	public FileRequest(int id, int type, String name, DeviceManager manager) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.manager = manager;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getDescription() {
		// status starts empty and transferred at 0 until set.
		return id + " " + name + " type " + type + " " + status + " " + transferred;
	}

	public TransferRequest getRemoteDevice() {
		return remoteDevice;
	}

	/**
	 * Sets only this side; TransferRequest.setMapping links both drives and unmaps the old one.
	 */
	public void setRemoteDevice(TransferRequest remoteDevice) {
		this.remoteDevice = remoteDevice;
	}

	/**
	 * The remote device this drive is mapped to, or null while it is free.
	 */
	public TransferRequest getReader() {
		return remoteDevice;
	}

	/**
	 * The drive is held while it is mapped.
	 */
	public Object getHandle() {
		return remoteDevice;
	}

	public DeviceHost getHost() {
		return manager.host;
	}

	public long getSectorCount() {
		return manager.getDriver().getDeviceSize(this);
	}

	public int getSectorSize() {
		return manager.getDriver().getBlockSize(this);
	}

	public int getBlockSize() {
		return manager.getDriver().getBlockSize(this);
	}

	/**
	 * The capacity of the drive in blocks.
	 */
	public long getCapacity() {
		return getSectorCount();
	}

	/**
	 * The table of contents of the drive.
	 */
	public byte[] getData() {
		return manager.getDriver().getDeviceInfo(this);
	}

	/**
	 * True for a drive used directly, false for an image file read through
	 * a drive (types 104 to 106).
	 */
	public boolean isDirect() {
		// Any type outside 104 to 106 counts as direct, e.g. 101 and 102.
		return type < 104 || type > 106;
	}

	public DiskLayoutReader getLayout() {
		// A new reader on every call.
		return new DiskLayoutReader(this);
	}

	public void setTransferred(int transferred) {
		this.transferred = transferred;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
