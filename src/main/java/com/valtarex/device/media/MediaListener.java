/*
 * Callbacks for errors, login and image-create answers, image list and space changes, and upload
 * progress and completion.
 */
package com.valtarex.device.media;

import com.valtarex.media.session.MediaSession;

/**
 * Receives the events of a media session.
 */
public interface MediaListener {
	public void notifyError(int errorCode, String message, Object data);
	public void sessionCreated(MediaSession session);
	public void loginResponse(int responseCode);
	public void imageListUpdated();
	public void imageSpaceUpdated(int imageIndex, long free, long total);
	public void uploadProgress(int imageIndex, long position, long length);
	public void uploadComplete(int imageIndex);
	/**
	 * A responseCode of 0x8C means the server accepted the image; AMMVMSessionListener reports any
	 * other code as an error.
	 */
	public void imageCreateResponse(int imageType, int responseCode);
}
