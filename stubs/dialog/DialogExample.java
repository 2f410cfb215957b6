// Host example: the host program's part (it stands in for the viewer that opens this dialog).
// Opens MessageDialog for a ClientSession with the details given as key=value arguments, shows it
// modal and, once it is closed, prints the session's answer property and whether the session is open.
// The dialog's map keys and labels are hidden (empty) strings: each field shows the value given
// under the empty key ("=value"), and the answer is stored under the empty property name.
package dialog;

import com.valtarex.dialog.MessageDialog;
import com.valtarex.protocol.session.ClientSession;
import com.valtarex.viewer.display.SessionDisplay;

import java.util.HashMap;

import javax.swing.SwingUtilities;

public class DialogExample
{
	public static void main(String[] args) throws Exception {
		final HashMap details = new HashMap();
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			details.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}
		final ClientSession session = new ClientSession(null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MessageDialog dialog = new MessageDialog(new SessionDisplay(session, null), true);
				dialog.showDetails(details);
				dialog.setVisible(true); // modal: returns once the dialog is hidden
				dialog.dispose();
			}
		});
		// 2 or 3 after Confirm; after Cancel the dialog sets nothing
		System.out.println("property: " + session.getProperty(""));
		// disconnect() and release() after Cancel drop the session's transport
		System.out.println("connected: " + (session.getTransport() != null));
		System.exit(0);
	}
}
