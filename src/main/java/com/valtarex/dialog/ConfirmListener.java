package com.valtarex.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Confirm: sets the session's answer and hides the dialog.
class ConfirmListener implements ActionListener
{
	final MessageDialog dialog;

	ConfirmListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog is fixed at construction; one listener per dialog.
		MessageDialog.dispatchConfirm(this.dialog, e);
	}
}
