/*
 * Drives a MessageDialog over a ClientSession through its buttons and checks three things: the
 * answer stored under the session's property, whether the dialog is still visible, and whether the
 * session closed. Confirm stores 2, or 3 with the box ticked, and leaves the session and its
 * transport in place. Cancel, or closing the window, stores no Integer answer, fires
 * connectionClosed and leaves no transport.
 */
package com.valtarex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtarex.protocol.session.ClientSession;
import com.valtarex.video.buffer.Message;
import com.valtarex.video.buffer.Session;
import com.valtarex.video.buffer.event.SessionListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs under a display (Xvfb in CI). The answer property's name is a hidden (empty) string.
public class MessageDialogTest {
	private ClientSession session;
	private MessageDialog dialog;
	/**
	 * Set only by the session's connectionClosed event; JUnit makes a fresh test instance per
	 * test, so it starts false each time.
	 */
	private boolean closed;

	@Before
	public void open() throws Exception {
		session = new ClientSession(null);
		session.addListener(new SessionListener() {
			public void sessionStarted(Session s) {
			}

			public void connectionClosed(Session s) {
				closed = true;
			}

			public void onMessage(Session s, Message m) {
			}

			public void propertyChange(PropertyChangeEvent e) {
			}
		});
		// Built and shown through invokeAndWait, so Swing is touched on the event thread and the
		// dialog is showing before any test clicks.
		SwingUtilities.invokeAndWait(() -> {
			dialog = new MessageDialog(new ViewerContext(session, null), false);
			dialog.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
	}

	private void click(Class listener) throws Exception {
		// doClick runs the button's listeners before returning, and invokeAndWait waits for it, so
		// the asserts that follow see the effect.
		SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), listener).doClick());
	}

	/**
	 * Depth-first search for the first button whose first ActionListener is an instance of the
	 * given class; every button reached must have at least one listener, since element 0 is read.
	 */
	private static AbstractButton find(Container c, Class listener) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && listener.isInstance(((AbstractButton) child).getActionListeners()[0]))
				return (AbstractButton) child;
			// A nested match is searched again to return it, so that subtree is walked twice.
			if (child instanceof Container && find((Container) child, listener) != null)
				return find((Container) child, listener);
		}
		return null;
	}

	@Test
	public void confirmSetsTwoAndHides() throws Exception {
		click(ConfirmListener.class);
		assertEquals(Integer.valueOf(2), session.getProperty(""));
		assertFalse(dialog.isVisible());
		assertFalse(closed);
		assertNotNull(session.getTransport());
	}

	@Test
	public void confirmWithBoxTickedSetsThree() throws Exception {
		click(CheckBoxListener.class);
		assertTrue(((JCheckBox) find(dialog.getContentPane(), CheckBoxListener.class)).isSelected());
		click(ConfirmListener.class);
		assertEquals(Integer.valueOf(3), session.getProperty(""));
	}

	@Test
	public void cancelSetsNoAnswerAndClosesSession() throws Exception {
		click(CancelListener.class);
		// Any value that is not an Integer passes, null included.
		assertFalse(session.getProperty("") instanceof Integer);
		assertFalse(dialog.isVisible());
		assertTrue(closed);
		assertNull(session.getTransport());
	}

	@Test
	public void closingWithoutAnswerClosesSession() throws Exception {
		// The same event the window's close control sends; the asserts expect the same outcome as
		// cancel.
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertFalse(dialog.isVisible());
		assertFalse(session.getProperty("") instanceof Integer);
		assertTrue(closed);
		assertNull(session.getTransport());
	}
}
