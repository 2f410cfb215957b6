package com.valtarex.link;

/**
 * One entry of the server's list of stored images: its index in the list and
 * its name.
 */
public class Device implements ImageEntry {
	/**
	 * Taken from the server's image list; not VirtualDrive.Device.
	 */
	protected int id;
	protected String name;

	public Device(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
