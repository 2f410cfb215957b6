package com.valtarex.ibm.amm;

import com.valtarex.device.media.MediaListener;
import com.valtarex.media.session.MediaSession;

/**
 * Passes the events of the media session on to the listeners of its
 * component.
 */
public class AMMVMSessionListener implements MediaListener {
	// the image create response of an image the server accepted
	static final int IMAGE_CREATED = 0x8C;

	protected final AMMVMComponent owner;

	public AMMVMSessionListener(AMMVMComponent owner) {
		this.owner = owner;
	}

	@Override
	public void notifyError(int errorCode, String message, Object data) {
		owner.fireNotifyError(errorCode, message, data);
	}

	@Override
	public void sessionCreated(MediaSession session) {
		// Only logged; sessionCreated is not passed on to the component's listeners.
		owner.logInfo(String.valueOf(session.getSession()));
	}

	@Override
	public void loginResponse(int responseCode) {
		owner.fireLoginResponse(responseCode);
	}

	@Override
	public void imageListUpdated() {
		owner.fireImageListUpdated();
	}

	@Override
	public void imageSpaceUpdated(int imageIndex, long free, long total) {
		// imageIndex is dropped; listeners get free and total only.
		owner.fireImageSpaceUpdated(free, total);
	}

	@Override
	public void uploadProgress(int imageIndex, long position, long length) {
		owner.fireUploadProgress(imageIndex, position, length);
	}

	@Override
	public void uploadComplete(int imageIndex) {
		owner.fireUploadComplete(imageIndex);
	}

	/**
	 * An image the server refused reaches the listeners as an error.
	 */
	@Override
	public void imageCreateResponse(int imageType, int responseCode) {
		// An accepted image (0x8C) sends nothing to listeners.
		if (responseCode != IMAGE_CREATED) {
			// The message is the image type as text and the data the boxed response code.
			owner.fireNotifyError(AMMVMComponent.ERROR_GENERIC, String.valueOf(imageType), new Integer(responseCode));
		}
	}
}
