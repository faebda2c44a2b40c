package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assert;

/**
 * Starts the program's window once for the tests that need its views, and finds and drives its
 * components.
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

	/** the tab with this title below c */
	public static Container tab(Container c, String title) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTabbedPane && ((JTabbedPane) child).indexOfTab(title) >= 0)
				return (Container) ((JTabbedPane) child).getComponentAt(((JTabbedPane) child).indexOfTab(title));
			if (child instanceof Container && tab((Container) child, title) != null)
				return tab((Container) child, title);
		}
		return null;
	}

	/** the components of the type below c whose text or tool tip is text (all when null) */
	public static <T extends Component> List<T> all(Container c, Class<T> type, String text, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton
					&& (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText()))))
				found.add(type.cast(child));
			if (child instanceof Container)
				all((Container) child, type, text, found);
		}
		return found;
	}

	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		List<T> found = all(c, type, text, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/** waits until the events queued so far have run */
	public static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** runs job and waits for the threads of the package it starts, and for the window's updates */
	public static void run(Runnable job, String pkg) throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		job.run();
		flush();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getName().startsWith(pkg))
				t.join(20000);
		flush();
	}

	/** clicks b as a user does and answers the file dialog it opens with f */
	public static void choose_file(final AbstractButton b, final File f) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		final boolean[] chosen = { false };
		for (int i = 0; !chosen[0]; i++) {
			Assert.assertTrue(i < 2000);
			Thread.sleep(10);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows())
						if (w.isShowing() && find(w, JFileChooser.class, null) != null) {
							find(w, JFileChooser.class, null).setSelectedFile(f);
							find(w, JFileChooser.class, null).approveSelection();
							chosen[0] = true;
						}
				}
			});
		}
		// the click's event, which uses the file, ends before this one runs
		flush();
	}
}
