package misc;

/**
 * Measures elapsed time. toString and get_ms also work while it runs.
 */
public class StopWatch {

	private long _start;
	private long _elapsed = 0;
	private boolean _running = false;

	public StopWatch() {
	}

	public StopWatch(boolean start_now) {
		if (start_now)
			start();
	}

	public void start() {
		_elapsed = 0;
		_start = System.nanoTime();
		_running = true;
	}

	public void stop() {
		if (_running)
			_elapsed = System.nanoTime() - _start;
		_running = false;
	}

	/**
	 * Sets the elapsed time to 0; a running watch goes on running.
	 */
	public void reset() {
		_elapsed = 0;
		_start = System.nanoTime();
	}

	public long get_ms() {
		return (_running ? System.nanoTime() - _start : _elapsed) / 1000000;
	}

	@Override
	public String toString() {
		return get_ms() + " ms";
	}
}
