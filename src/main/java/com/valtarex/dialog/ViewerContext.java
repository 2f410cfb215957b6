package com.valtarex.dialog;

import com.valtarex.video.buffer.Session;

import javax.swing.JFrame;

// The viewer a dialog belongs to: its window (the owner of the dialog) and its session.
public class ViewerContext
{
	protected JFrame frame;
	protected Session connection;

	/**
	 * Arguments come session first, frame second, unlike the field order.
	 */
	public ViewerContext(Session connection, JFrame frame) {
		this.connection = connection;
		this.frame = frame;
	}
}
