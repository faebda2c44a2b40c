package misc;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.media.j3d.WakeupOnElapsedTime;

import main.YaDiV;

/**
 * Reports the frames per second of the 3D view about once a second while reporting is on.
 * Measuring wakes up every frame, which makes Java3D render constantly.
 */
public class FPSCounter extends Behavior {

	private final WakeupCondition _every_frame = new WakeupOnElapsedFrames(0);
	private final WakeupCondition _idle = new WakeupOnElapsedTime(500);
	private volatile boolean _reporting = false;
	private int _frames = 0;
	private long _start = 0;

	public void set_reporting(boolean on) {
		_reporting = on;
	}

	@Override
	public void initialize() {
		wakeupOn(_idle);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void processStimulus(Enumeration criteria) {
		if (!_reporting) {
			_start = 0;
			wakeupOn(_idle);
			return;
		}
		long now = System.nanoTime();
		if (_start == 0) {
			_start = now;
			_frames = 0;
		} else if (now - _start >= 1000000000L) {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, String.format("FPS: %.1f", _frames * 1e9 / (now - _start)));
			_start = now;
			_frames = 0;
		}
		_frames++;
		wakeupOn(_every_frame);
	}
}
