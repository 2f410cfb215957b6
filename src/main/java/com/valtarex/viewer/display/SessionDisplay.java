package com.valtarex.viewer.display;

import com.valtarex.dialog.ViewerContext;
import com.valtarex.video.buffer.Session;

import javax.swing.JFrame;

// The host's frame showing a session: the context the session's dialogs open in.
public class SessionDisplay extends ViewerContext
{
	/**
	 * Adds nothing to ViewerContext; session and frame go straight to it.
	 */
	public SessionDisplay(Session session, JFrame frame) {
		super(session, frame);
	}
}
