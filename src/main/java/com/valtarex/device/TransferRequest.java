package com.valtarex.device;

/**
 * A remote virtual drive offered by the server. Its status is 0 while it is
 * free and 1 while it is mapped.
 */
public class TransferRequest {
	public FileRequest localDevice;
	protected int id;
	protected int type;
	protected int status;
	protected String name;
	protected String description;

	public TransferRequest(int id, int type, int status, String name, String description) {
		this.id = id;
		this.type = type;
		this.status = status;
		this.name = name;
		this.description = description;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Same value as getStatus.
	 */
	public int getState() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public FileRequest getLocalDevice() {
		return localDevice;
	}

	public void setLocalDevice(FileRequest localDevice) {
		this.localDevice = localDevice;
	}

	/**
	 * Maps the given local drive onto this drive. A mapping it breaks ends as
	 * the manager unmaps a drive: the driver releases it and listeners hear it.
	 */
	public void setMapping(FileRequest local) {
		// The old drive is unmapped through its own manager while localDevice still holds it.
		// Passing the current drive again unmaps and remaps it; null just ends the mapping.
		FileRequest old = localDevice;
		if (old != null) {
			old.manager.unmapRemoteDevice(this);
		}
		localDevice = local;
		if (local != null) {
			local.setRemoteDevice(this);
		}
	}
}
