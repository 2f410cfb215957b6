package com.valtarex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Closing the window hides the dialog; closed without an answer, it counts as cancel.
class WindowCloseListener extends WindowAdapter
{
	final MessageDialog dialog;

	WindowCloseListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Hidden first; a result still 0 means no button answered, so the session is closed too.
		MessageDialog.changeVisibility(this.dialog, false);
		if (MessageDialog.getResult(this.dialog) == 0)
			MessageDialog.closeSessionOf(this.dialog);
	}
}
