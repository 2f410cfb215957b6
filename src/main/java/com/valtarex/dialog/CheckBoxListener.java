package com.valtarex.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// The check box only marks a choice: Confirm reads it.
class CheckBoxListener implements ActionListener
{
	final MessageDialog dialog;

	CheckBoxListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Routed through MessageDialog like the Cancel and Confirm listeners.
		MessageDialog.dispatchEmptyAction(this.dialog, e);
	}
}
