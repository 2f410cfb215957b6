package com.valtarex.device.media;

/**
 * Takes the events of a media connection and passes them to the media
 * listeners.
 */
public interface SessionListener {
	/**
	 * Each method pairs with the MediaListener method of the same arguments.
	 */
	public void notifyError(int errorCode, String message, Object data);
	/**
	 * Unlike MediaListener.sessionCreated, carries no session.
	 */
	public void notifySessionCreated();
	public void notifyLoginResponse(int responseCode);
	public void notifyImageListUpdated();
	public void notifyImageSpaceUpdated(int imageIndex, long free, long total);
	public void notifyUploadProgress(int imageIndex, long position, long length);
	public void notifyUploadComplete(int imageIndex);
	public void notifyImageCreateResponse(int imageType, int responseCode);
}
