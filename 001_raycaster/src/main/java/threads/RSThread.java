package threads;

import java.util.concurrent.atomic.AtomicInteger;

import main.Message;
import main.ThreadStatusWindow;
import main.YaDiV;

import misc.StopWatch;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Restartable, monitored worker thread. A monitored thread shows its label and progress in the
 * thread status window while it runs, with a button that asks it to stop soon. The progress
 * calls only store values, so they are cheap from any thread.
 */
public abstract class RSThread extends Thread implements YObserver {

	protected volatile boolean _restart = false;
	protected volatile boolean _stop_soon = false;
	protected final boolean _monitor;
	protected volatile String _label;
	protected final SettingsOwner _parent;

	private volatile int _progress_min = 0;
	private volatile int _progress_max = 100;
	private final AtomicInteger _progress_value = new AtomicInteger();
	private StopWatch _run_time;

	public RSThread(SettingsOwner parent, boolean monitor, boolean daemon) {
		_parent = parent;
		_monitor = monitor;
		_label = getClass().getSimpleName().length() > 0 ? getClass().getSimpleName() : "thread";
		setDaemon(daemon);
	}

	public abstract void my_run();

	/**
	 * Observed objects (e.g. a segment being saved) report here; nothing by default.
	 */
	public void update(YObservable o, Message m) {
	}

	/**
	 * Runs my_run on the current thread; called directly it works without start().
	 */
	@Override
	public void run() {
		start_thread();
		try {
			my_run();
		} catch (RuntimeException e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, _label + ": " + e);
			e.printStackTrace();
		} finally {
			end_thread();
		}
	}

	protected void start_thread() {
		_run_time = new StopWatch(true);
		if (_monitor)
			ThreadStatusWindow.get_instance().add_thread(this);
	}

	protected void end_thread() {
		if (_monitor)
			ThreadStatusWindow.get_instance().remove_thread(this);
		if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES))
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, _label + ": " + _run_time);
	}

	/**
	 * Asks the run loop for another pass, starting the thread if it never ran.
	 */
	public void restart() {
		_restart = true;
		if (getState() == State.NEW)
			start();
	}

	public void stop_soon() {
		_stop_soon = true;
	}

	public void init_progress_measure(String label, int min, int max, int value) {
		_label = label;
		_progress_min = min;
		_progress_max = max;
		_progress_value.set(value);
	}

	public void set_label(String label) {
		_label = label;
	}

	public void set_progress_min(int min) {
		_progress_min = min;
	}

	public void set_progress_max(int max) {
		_progress_max = max;
	}

	public void set_progress_val(int value) {
		_progress_value.set(value);
	}

	public void inc_progress_value(int delta) {
		_progress_value.addAndGet(delta);
	}

	public String get_label() {
		return _label;
	}

	public int get_progress_min() {
		return _progress_min;
	}

	public int get_progress_max() {
		return _progress_max;
	}

	public int get_progress_val() {
		return _progress_value.get();
	}
}
