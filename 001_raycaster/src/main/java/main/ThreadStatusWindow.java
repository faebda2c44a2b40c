/*
 * Keeps one row per monitored thread, each with a label, a progress bar fed from the thread's
 * progress range and value, and a button that calls stop_soon on the thread. add_thread and
 * remove_thread may be called from any thread, because they post their list changes to the event
 * dispatch thread. A 100 ms Swing timer also refreshes every row on that thread, so the row list
 * is only read and changed there.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import threads.RSThread;

/**
 * Lists the running monitored threads: one row each with its label, a progress bar and a button
 * that asks the thread to stop soon. The rows are refreshed from the threads by a timer.
 */
@SuppressWarnings("serial")
public final class ThreadStatusWindow extends JPanel {

	private static ThreadStatusWindow _instance;

	/**
	 * One row of the list.
	 */
	private static final class ThreadRow extends JPanel {
		final RSThread _thread;
		final JLabel _jl_label = new JLabel();
		final JProgressBar _jpb = new JProgressBar();

		ThreadRow(final RSThread t) {
			super(new BorderLayout());
			_thread = t;
			JButton jb_stop = new JButton("x");
			jb_stop.setMargin(new Insets(0, 2, 0, 2));
			jb_stop.setToolTipText("stop");
			jb_stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The button only asks the thread to stop; the thread decides when it ends,
					// and its row stays until remove_thread is called for it.
					t.stop_soon();
				}
			});
			add(_jl_label, BorderLayout.NORTH);
			add(_jpb, BorderLayout.CENTER);
			add(jb_stop, BorderLayout.EAST);
			setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
			// The row is filled once here, so a new row shows the thread's label and progress
			// before the next timer tick.
			refresh();
		}

		void refresh() {
			_jl_label.setText(_thread.get_label());
			_jl_label.setToolTipText(_thread.get_label());
			// The minimum and maximum are set before the value, so the bar bounds the value by the
			// thread's current range rather than the previous one.
			_jpb.setMinimum(_thread.get_progress_min());
			_jpb.setMaximum(_thread.get_progress_max());
			_jpb.setValue(_thread.get_progress_val());
		}
	}

	private final ArrayList<ThreadRow> _rows = new ArrayList<ThreadRow>();
	private final JPanel _list = new JPanel();

	private ThreadStatusWindow() {
		super(new BorderLayout());
		_list.setLayout(new BoxLayout(_list, BoxLayout.Y_AXIS));
		add(new JLabel("Threads"), BorderLayout.NORTH);
		add(_list, BorderLayout.CENTER);
		add(Box.createVerticalStrut(40), BorderLayout.SOUTH);
		// Every 100 ms the timer pulls the label and progress from each thread, whether or not any
		// rows exist; the threads never push their state into the rows.
		new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (ThreadRow r : _rows)
					r.refresh();
			}
		}).start();
	}

	public static synchronized ThreadStatusWindow get_instance() {
		if (_instance == null)
			_instance = new ThreadStatusWindow();
		return _instance;
	}

	public void add_thread(final RSThread t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ThreadRow r = new ThreadRow(t);
				_rows.add(r);
				_list.add(r);
				revalidate();
				repaint();
			}
		});
	}

	public void remove_thread(final RSThread t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The loop iterates over a copy so that rows can be removed from _rows inside it;
				// if a thread was added twice, all of its rows are removed.
				for (ThreadRow r : new ArrayList<ThreadRow>(_rows))
					if (r._thread == t) {
						_rows.remove(r);
						_list.remove(r);
					}
				revalidate();
				repaint();
			}
		});
	}
}
