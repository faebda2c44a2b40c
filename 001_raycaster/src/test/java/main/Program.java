package main;

import javax.swing.SwingUtilities;

/**
 * Starts the program's window once for the tests that need its views.
 */
public class Program {

	public static synchronized void start() throws Exception {
		if (MasterControl.get_window() == null)
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					MasterControl.create_interface();
				}
			});
	}
}
