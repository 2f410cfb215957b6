/*
 * A dialog that shows a set of labeled values taken from a map and records the user's choice as an
 * integer result. The constructor builds a header, a detail grid and a button row, then replaces
 * most label texts with localized messages; showDetails fills in the value labels afterward.
 * Confirming writes result 2 or 3 as a property on the owner's connection and hides the dialog.
 * Cancelling sets result 1, hides the dialog and disconnects the session. Package-level static
 * helpers let other classes in the package run the private handlers and read the result, and every
 * text and key comes from a string table built once in the static initializer.
 */
package com.valtarex.dialog;

import com.valtarex.client.Messages;
import com.valtarex.protocol.session.ClientSession;
import com.valtarex.protocol.video.buffer.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class MessageDialog extends JDialog
{
	/**
	 * Choice code: 0 until a button acts, 1 after cancel, 2 or 3 after confirm; read from outside
	 * through getResult.
	 */
	private int result = 0;
	protected ViewerContext owner;
	private JButton confirmButton;
	private JButton cancelButton;
	private JCheckBox rememberCheckBox;
	private JSeparator topSeparator;
	private JSeparator buttonSeparator;
	private JLabel hostLabel;
	private JLabel hostValue;
	private JLabel summaryLabel;
	private JLabel hintLabel;
	private JLabel hintValue;
	private JLabel iconSpacer;
	private JLabel userLabel;
	private JLabel noteLabel;
	private JLabel noteValue;
	private JLabel portLabel;
	private JLabel nameLabel;
	private JLabel nameValue;
	private JLabel portValue;
	private JLabel statusLabel;
	private JLabel headingLabel;
	private JPanel buttonPanel;
	private JPanel detailPanel;
	private JPanel headerPanel;
	/**
	 * Shared by every instance because it is static; it is read in the constructor and again in
	 * confirmSelection, so changing it between those two points changes what each one sees.
	 */
	public static boolean altChoice = false;

	public MessageDialog(ViewerContext owner, boolean modality) {
		super(owner.frame, modality);
		// The flag is captured before any layout work, so the toggle below follows the value it
		// had when construction began.
		boolean wasAlt = altChoice;
		this.owner = owner;

		// The minimum size puts a floor under the packed size, because texts changed after pack()
		// do not cause another pack.
		setMinimumSize(new Dimension(723, 330));
		buildLayout();
		setLocationRelativeTo(this.owner.frame);
		// Runs after buildLayout, so these localized texts overwrite the texts set there; the
		// heading and both button captions keep their buildLayout text.
		applyLocalizedText();
		addWindowListener(new WindowCloseListener(this));

		// Each dialog built while altChoice is set flips Settings.altToggle once, so building two
		// such dialogs restores the original toggle value.
		if (wasAlt)
			Settings.altToggle = !Settings.altToggle;
	}

	/**
	 * Private wrapper that changeVisibility calls, giving package classes a way to show or hide
	 * the dialog.
	 */
	private void setDialogVisible(boolean visible) {
		setVisible(visible);
	}

	/**
	 * Assumes owner.connection is a ClientSession; any other type fails the cast with a
	 * ClassCastException, which the catch below does not handle.
	 */
	private void closeSession() {
		try {
			ClientSession session = (ClientSession) this.owner.connection;
			// If disconnect throws IOException, release is skipped and the trace is printed, so
			// the session may remain held.
			session.disconnect();
			session.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds three panels stacked in the content pane's GridBag column: header at row 0, details
	 * at row 1, buttons at row 2.
	 */
	private void buildLayout() {
		this.headerPanel = new JPanel();
		this.headingLabel = new JLabel();
		this.iconSpacer = new JLabel();
		this.summaryLabel = new JLabel();
		this.statusLabel = new JLabel();
		this.detailPanel = new JPanel();
		this.hostLabel = new JLabel();
		this.portLabel = new JLabel();
		this.hostValue = new JLabel();
		this.portValue = new JLabel();
		this.topSeparator = new JSeparator();
		this.noteLabel = new JLabel();
		this.nameLabel = new JLabel();
		this.hintLabel = new JLabel();
		this.nameValue = new JLabel();
		this.noteValue = new JLabel();
		this.hintValue = new JLabel();
		this.userLabel = new JLabel();
		this.buttonPanel = new JPanel();
		this.rememberCheckBox = new JCheckBox();
		this.confirmButton = new JButton();
		this.cancelButton = new JButton();
		this.buttonSeparator = new JSeparator();
		// Closing the window disposes the dialog without setting result, so a close leaves
		// whatever value result held before, 0 if no button was used.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());
		// White header panel with the heading at row 0, the status line at row 1 and the summary
		// at row 2; the spacer in column 1 spans rows 0 and 1.
		this.headerPanel.setBackground(new Color(255, 255, 255));
		this.headerPanel.setLayout(new GridBagLayout());
		this.headingLabel.setFont(new Font(stringTable[28], Font.BOLD, 15));
		this.headingLabel.setText(stringTable[27]);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new Insets(10, 5, 5, 0);
		this.headerPanel.add(this.headingLabel, gridBagConstraints);

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.gridheight = 2;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
		this.headerPanel.add(this.iconSpacer, gridBagConstraints1);

		this.summaryLabel.setFont(new Font(stringTable[28], Font.BOLD, 15));
		this.summaryLabel.setText(stringTable[20]);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.gridwidth = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints2.weightx = 1.0D;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 0);
		this.headerPanel.add(this.summaryLabel, gridBagConstraints2);

		this.statusLabel.setFont(new Font(stringTable[28], Font.BOLD, 15));
		this.statusLabel.setText(stringTable[24]);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.insets = new Insets(5, 5, 5, 0);
		this.headerPanel.add(this.statusLabel, gridBagConstraints3);

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints4.weightx = 1.0D;
		// Only weightx is set on the header, so it stretches sideways but gives all extra height
		// to the detail panel.
		getContentPane().add(this.headerPanel, gridBagConstraints4);

		this.detailPanel.setLayout(new GridBagLayout());

		this.hostLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.hostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.hostLabel.setText(stringTable[21]);
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.gridwidth = 2;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.anchor = GridBagConstraints.EAST;
		gridBagConstraints5.insets = new Insets(10, 0, 0, 10);
		this.detailPanel.add(this.hostLabel, gridBagConstraints5);

		this.portLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.portLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.portLabel.setText(stringTable[25]);
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 3;
		gridBagConstraints6.gridwidth = 2;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.anchor = GridBagConstraints.EAST;
		gridBagConstraints6.insets = new Insets(10, 0, 0, 10);
		this.detailPanel.add(this.portLabel, gridBagConstraints6);

		// A single space keeps each value label one text line tall before showDetails fills it, so
		// the rows do not shift when text arrives.
		this.hostValue.setText(" ");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.gridy = 2;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.anchor = GridBagConstraints.WEST;
		gridBagConstraints7.weightx = 1.0D;
		gridBagConstraints7.insets = new Insets(10, 5, 0, 0);
		this.detailPanel.add(this.hostValue, gridBagConstraints7);

		this.portValue.setText(" ");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 2;
		gridBagConstraints8.gridy = 3;
		gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints8.anchor = GridBagConstraints.WEST;
		gridBagConstraints8.weightx = 1.0D;
		gridBagConstraints8.insets = new Insets(10, 5, 0, 0);
		this.detailPanel.add(this.portValue, gridBagConstraints8);

		this.topSeparator.setAlignmentY(0.0F);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 0;
		gridBagConstraints9.gridwidth = 3;
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.weightx = 1.0D;
		// The separator spans all three columns of row 0; labels sit in columns 0 and 1 and values
		// in column 2 for rows 2 to 6.
		this.detailPanel.add(this.topSeparator, gridBagConstraints9);

		this.noteLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.noteLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.noteLabel.setText(stringTable[26]);
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 5;
		gridBagConstraints10.gridwidth = 2;
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.anchor = GridBagConstraints.EAST;
		gridBagConstraints10.insets = new Insets(10, 0, 0, 10);
		this.detailPanel.add(this.noteLabel, gridBagConstraints10);

		this.nameLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.nameLabel.setText(stringTable[17]);
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 4;
		gridBagConstraints11.gridwidth = 2;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.anchor = GridBagConstraints.EAST;
		gridBagConstraints11.insets = new Insets(10, 0, 0, 10);
		this.detailPanel.add(this.nameLabel, gridBagConstraints11);

		this.hintLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.hintLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.hintLabel.setText(stringTable[18]);
		this.hintLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 6;
		gridBagConstraints12.gridwidth = 2;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.anchor = GridBagConstraints.NORTHEAST;
		// Rows 0 to 5 have no vertical weight, so this row and the hint value soak up all leftover
		// height, pushing the hint to the bottom of the grid.
		gridBagConstraints12.weighty = 1.0D;
		gridBagConstraints12.insets = new Insets(10, 0, 10, 10);
		this.detailPanel.add(this.hintLabel, gridBagConstraints12);

		this.nameValue.setText(" ");
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 2;
		gridBagConstraints13.gridy = 4;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.anchor = GridBagConstraints.WEST;
		gridBagConstraints13.weightx = 1.0D;
		gridBagConstraints13.insets = new Insets(10, 5, 0, 0);
		this.detailPanel.add(this.nameValue, gridBagConstraints13);

		this.noteValue.setText(" ");
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 2;
		gridBagConstraints14.gridy = 5;
		gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.anchor = GridBagConstraints.WEST;
		gridBagConstraints14.weightx = 1.0D;
		gridBagConstraints14.insets = new Insets(10, 5, 0, 0);
		this.detailPanel.add(this.noteValue, gridBagConstraints14);

		this.hintValue.setText(" ");
		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 2;
		gridBagConstraints15.gridy = 6;
		gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints15.weightx = 1.0D;
		gridBagConstraints15.weighty = 1.0D;
		gridBagConstraints15.insets = new Insets(10, 5, 10, 0);
		this.detailPanel.add(this.hintValue, gridBagConstraints15);

		this.userLabel.setFont(new Font(stringTable[28], Font.BOLD, 11));
		this.userLabel.setText(stringTable[19]);
		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.gridx = 0;
		gridBagConstraints16.gridy = 1;
		// Row 1 holds only this label, indented by a 23 pixel left inset and widened by 42 pixels
		// of internal padding.
		gridBagConstraints16.ipadx = 42;
		gridBagConstraints16.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints16.insets = new Insets(10, 23, 0, 0);
		this.detailPanel.add(this.userLabel, gridBagConstraints16);

		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 1;
		gridBagConstraints17.fill = GridBagConstraints.BOTH;
		gridBagConstraints17.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints17.weightx = 1.0D;
		gridBagConstraints17.weighty = 1.0D;
		// weightx and weighty of 1 make this the only panel that grows in both directions when the
		// dialog is resized.
		getContentPane().add(this.detailPanel, gridBagConstraints17);

		this.buttonPanel.setLayout(new GridBagLayout());

		this.rememberCheckBox.setText(stringTable[23]);
		this.rememberCheckBox.addActionListener(new CheckBoxListener(this));
		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 0;
		gridBagConstraints18.gridy = 1;
		gridBagConstraints18.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints18.anchor = GridBagConstraints.WEST;
		// Its weightx of 1 takes all spare width in the button row, so the confirm and cancel
		// buttons stay pushed to the right edge.
		gridBagConstraints18.weightx = 1.0D;
		gridBagConstraints18.insets = new Insets(15, 0, 10, 0);
		this.buttonPanel.add(this.rememberCheckBox, gridBagConstraints18);

		this.confirmButton.setText(stringTable[22]);
		this.confirmButton.addActionListener(new ConfirmListener(this));
		GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
		gridBagConstraints19.gridx = 1;
		gridBagConstraints19.gridy = 1;
		gridBagConstraints19.anchor = GridBagConstraints.EAST;
		gridBagConstraints19.insets = new Insets(15, 0, 10, 0);
		this.buttonPanel.add(this.confirmButton, gridBagConstraints19);

		this.cancelButton.setText(stringTable[29]);
		this.cancelButton.addActionListener(new CancelListener(this));
		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.gridx = 2;
		gridBagConstraints20.gridy = 1;
		gridBagConstraints20.anchor = GridBagConstraints.EAST;
		gridBagConstraints20.insets = new Insets(15, 20, 10, 10);
		this.buttonPanel.add(this.cancelButton, gridBagConstraints20);

		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 0;
		gridBagConstraints21.gridwidth = 3;
		gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints21.weightx = 1.0D;
		this.buttonPanel.add(this.buttonSeparator, gridBagConstraints21);

		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.gridx = 0;
		gridBagConstraints22.gridy = 2;
		gridBagConstraints22.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints22.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints22.weightx = 1.0D;
		getContentPane().add(this.buttonPanel, gridBagConstraints22);

		// pack() sizes the dialog from these components before the constructor centers it on the
		// owner frame, so the position uses the packed size.
		pack();
	}

	/**
	 * Has no body, so events passed through dispatchEmptyAction change nothing.
	 */
	private void handleEmptyAction(ActionEvent e) {
	}

	/**
	 * Checkbox selected with altChoice false gives 3; checkbox selected with altChoice true gives
	 * 2; checkbox clear gives 2 whatever altChoice is.
	 */
	private void confirmSelection(ActionEvent e) {
		if (this.rememberCheckBox.isSelected()) {
			this.result = 3;
			if (altChoice)
				this.result = 2;
		} else {
			this.result = 2;
		}
		// The code is stored as a boxed Integer on the connection before hiding, so code that
		// resumes once a modal dialog is hidden can already see it.
		this.owner.connection.setProperty(stringTable[10], Integer.valueOf(this.result));
		setVisible(false);
	}

	/**
	 * Result is set before hiding so a caller reading getResult after the modal wait ends sees 1;
	 * unlike confirm, no connection property is written.
	 */
	private void cancelAndDisconnect(ActionEvent e) {
		this.result = 1;
		setVisible(false);
		// The session is closed after the dialog is hidden, on the same thread that ran the
		// handler.
		closeSession();
	}

	/**
	 * Nine labels plus the title are looked up through Messages; any text set here is later
	 * overwritten only for the heading and extended for the status line, both by showDetails.
	 */
	private void applyLocalizedText() {
		setTitle(Messages.getString(stringTable[1]));
		this.hostLabel.setText(Messages.getString(stringTable[3]));
		this.portLabel.setText(Messages.getString(stringTable[7]));
		this.nameLabel.setText(Messages.getString(stringTable[6]));
		this.noteLabel.setText(Messages.getString(stringTable[2]));
		this.hintLabel.setText(Messages.getString(stringTable[8]));
		this.summaryLabel.setText(Messages.getString(stringTable[0]));
		this.userLabel.setText(Messages.getString(stringTable[5]));
		this.rememberCheckBox.setText(Messages.getString(stringTable[9]));
		this.statusLabel.setText(Messages.getString(stringTable[4]));
	}

	/**
	 * A null map changes nothing. A missing key yields null, which clears that value label, except
	 * for the status line described below.
	 */
	public void showDetails(HashMap details) {
		if (details != null) {
			String host = (String) details.get(stringTable[13]);
			this.hostValue.setText(host);
			String port = (String) details.get("");
			this.portValue.setText(port);
			String name = (String) details.get(stringTable[16]);
			this.nameValue.setText(name);
			String note = (String) details.get("");
			this.noteValue.setText(note);
			String hint = (String) details.get(stringTable[15]);
			this.hintValue.setText(hint);
			String mode = (String) details.get(stringTable[12]);
			// The looked-up message is a MessageFormat pattern whose {0} is replaced by the mode
			// value, and the result becomes the heading.
			String title = MessageFormat.format(Messages.getString(stringTable[11]), new Object[] { mode });
			this.headingLabel.setText(title);
			String status = (String) details.get(stringTable[14]);
			// Appends rather than replaces, so each call adds another space and value; with no
			// status entry, a status text of "A" becomes "A null" because string concatenation
			// turns null into "null".
			this.statusLabel.setText(this.statusLabel.getText() + " " + status);
		}
	}

	/**
	 * Static accessor so package classes can read the private result after the dialog is hidden.
	 */
	static int getResult(MessageDialog dialog) {
		return dialog.result;
	}

	static void changeVisibility(MessageDialog dialog, boolean visible) {
		dialog.setDialogVisible(visible);
	}

	static void closeSessionOf(MessageDialog dialog) {
		dialog.closeSession();
	}

	/**
	 * This and the next two helpers route an event into the matching private handler, keeping the
	 * handlers private to this class.
	 */
	static void dispatchEmptyAction(MessageDialog dialog, ActionEvent event) {
		dialog.handleEmptyAction(event);
	}

	static void dispatchConfirm(MessageDialog dialog, ActionEvent event) {
		dialog.confirmSelection(event);
	}

	static void dispatchCancel(MessageDialog dialog, ActionEvent event) {
		dialog.cancelAndDisconnect(event);
	}

	/**
	 * Filled once in the static initializer, before any constructor or static helper runs; code
	 * uses indices 0 to 29.
	 */
	private static final String[] stringTable;

	static {
		// every entry is XOR-decoded with a rotating five-value key
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		// Fixed at 30 slots, so the encoded array must never have more than 30 entries or the loop
		// overruns this array.
		String[] decoded = new String[30];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0: key = 83; break;
				case 1: key = 80; break;
				case 2: key = 95; break;
				case 3: key = 102; break;
				default: key = 108; break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Each decoded string is interned, so entries with equal text share one String
			// instance.
			decoded[index] = new String(chars).intern();
		}
		stringTable = decoded;
	}
}
