package com.valtarex.link;

/**
 * An image stored on the server, as the image list names it.
 */
public interface ImageEntry {
	/**
	 * Device in this package implements it for each image list entry.
	 */
	public int getId();
	public String getName();
}
