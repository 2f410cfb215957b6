package com.valtarex.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Cancel: hides the dialog, disconnects and releases the session.
class CancelListener implements ActionListener
{
	final MessageDialog dialog;

	CancelListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// All work is done by MessageDialog; the listener only binds one dialog.
		MessageDialog.dispatchCancel(this.dialog, e);
	}
}
