/*
 * Builds a segment from every voxel in the bounding box whose raw value lies in a chosen range,
 * picked with a histogram, a range slider and two text fields. The range lives in two class-wide
 * int options that the slider, the text fields and the histogram update all write.
 * settings_changed reacts to them by moving the slider, highlighting the range on the histogram
 * and, with auto update on, starting the worker or restarting one still running. The worker
 * rereads the options on each pass, turns them back into raw voxel values by removing intercept
 * and slope, and refills the segment's bit cube.
 */
package main.seggen;

import gui.HistoPanel;
import gui.JRangeSlider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.VoxelCubeHistogram;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.JBoolOptionCheckbox;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

public final class SegGenRange extends SegGen implements SettingsOwner {

	/**
	 * Worker that refills the segment from the current range; it loops until a pass ends without a
	 * restart request.
	 */
	private final class CreateRangeSegThread extends SegmentingThread {

		public CreateRangeSegThread(boolean monitor, SettingsOwner parent) {
			super(parent, monitor);

			_label = "range segmentation";
		}

		@Override
		public void my_run() {

			// A change made during a run asks for another one with the new range.
			do {
				// Clearing the flag before the options are read means a change arriving during the
				// pass sets it again and forces one more pass with the new values.
				_restart = false;

				final ImageStack is = MasterControl.get_is();
				final RegularGrid3i vc = is.get_voxel_cube();
				final BitCube bc = _seg.get_bc();
				final int min, max;

				// convert the range into raw voxel values (slope/intercept removed)
				min = (Settings.get_int_option(SegGenRange.class, OPT_MIN) - is.get_intercept()) / is.get_slope();
				// Integer division truncates toward zero, e.g. option 101 with intercept 0 and
				// slope 2 gives raw 50, so odd display values map onto the raw value below.
				max = (Settings.get_int_option(SegGenRange.class, OPT_MAX) - is.get_intercept()) / is.get_slope();

				init_progress_measure("Range Segmentation ...", SegGenRange._bb_min[2], SegGenRange._bb_max[2], SegGenRange._bb_min[2]);

				// Cleared first so voxels from an earlier range do not stay set; only the bounding
				// box is scanned and refilled.
				bc.clear();

				for (int z=SegGenRange._bb_min[2]; z<=SegGenRange._bb_max[2]; z++) {

					set_progress_val(z);

					for (int y=SegGenRange._bb_min[1]; y<=SegGenRange._bb_max[1]; y++) {
						for (int x=SegGenRange._bb_min[0]; x<=SegGenRange._bb_max[0]; x++) {

							final int value = vc.get(x, y, z);

							// Both ends of the range are inclusive.
							if (value >= min && value <= max)
								bc.setXYZ(x, y, z, true);
						}
					}
				}

				// Publishes the finished bit cube once per pass.
				_seg.new_data(true);
			} while (_restart);
		}
	}

	/** Auto-update segment when min or max is changed. */
	public final static String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRange.class, "Auto Update", "Update Segment immidiately when min or max changes", true);
	public final static String OPT_MIN = Settings.register_int_opt(SegGenRange.class, "Minimum", "Range Minimum", 0);
	public final static String OPT_MAX = Settings.register_int_opt(SegGenRange.class, "Maximum", "Range Maximum", 0);

	/** min Voxel value */
	private final JIntegerOptionTextfield _jio_tf_min;
	/** max Voxel value */
	private final JIntegerOptionTextfield _jio_tf_max;

	private final JRangeSlider _jrs;

	private final JBoolOptionCheckbox _jbcb_auto_update;
	/** histogram showing the selected range */
	private final HistoPanel _hp;

	/** is set during initializing, so no auto update is triggered */
	private boolean _init_phase = false;
	/** thread of the auto updates */
	private CreateRangeSegThread _rg_thread;


	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	public SegGenRange(Segment seg) {
		super(seg);

		// Routes option changes of this class to settings_changed.
		Settings.register_class_listener(SegGenRange.class, this);

		final ImageStack is = MasterControl.get_is();

		// Histogram updates arrive in update(), which resets the slider bounds and range.
		is.get_vch().addObserver(this, "SegGenRange()");

		_jio_tf_min = new JIntegerOptionTextfield(SegGenRange.class, OPT_MIN, 5);
		_jio_tf_max = new JIntegerOptionTextfield(SegGenRange.class, OPT_MAX, 5);

		_jbcb_auto_update = new JBoolOptionCheckbox(SegGenRange.class, OPT_AUTO_UPDATE);

		_hp = new HistoPanel(is.get_vch(), "HPRange", false, false);

		Settings.set_bool_option(_hp, HistoPanel.OPT_SHOW_ALL, true);

		final JButton but_gen = new JButton("Generate");
		final SegGenRange instance = this;

		but_gen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click starts a separate worker; _rg_thread only tracks the runs started by
				// auto update.
				final CreateRangeSegThread rg_threat = new CreateRangeSegThread(true, instance);
				rg_threat.start();
			}

		});

		final JPanel jpan = new JPanel();

		jpan.add(but_gen);
		jpan.add(_jbcb_auto_update);

		// These bounds and this range hold only until the first histogram update replaces them
		// with display-unit values.
		_jrs = new JRangeSlider(0, 1000, 100, 300, 1);

		// The values written here come back through settings_changed, which sets the same range on
		// the slider again.
		_jrs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Settings.set_class_int_option(SegGenRange.class, OPT_MIN, _jrs.getLowValue());
				Settings.set_class_int_option(SegGenRange.class, OPT_MAX, _jrs.getHighValue());
			}
		});

		add("_auto_update", _jbcb_auto_update);
		add("jpan", jpan);
		add("but_gen", but_gen);
		add("_hp", _hp);
		add("_jio_tf_min", _jio_tf_min);
		add("_jio_tf_max", _jio_tf_max);
		add("_jrs", _jrs);

		set_layout(""
				+ "<table width='100%' height='100%' cellpadding='2' border='0'>"
				+ "  <colgroup>"
				+ "    <col width='1%' />"
				+ "    <col width='98%' />"
				+ "    <col width='1%' />"
				+ "  </colgroup>"
				+ ""
				+ "  <tr height='98%'>"
				+ "    <td anchor='south'>Min</td>"
				+ "    <td fill='both'>::_hp::</td>"
				+ "    <td anchor='south'>Max</td>"
				+ "  </tr>"
				+ ""
				+ "<tr height='1%'>"
				+ "    <td>::_jio_tf_min::</td>"
				+ "    <td fill='horizontal'>::_jrs::</td>"
				+ "    <td>::_jio_tf_max::</td>"
				+ "  </tr>"
				+ ""
				+ "<tr height='1%'>"
				+ "    <td colspan='3'>::jpan::</td>"
				+ "  </tr>"
				+ "</table>");
	}

	@Override
	public final void update(YObservable o, Message m) {
		super.update(o, m);

		if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {

			final ImageStack is = MasterControl.get_is();
			// Maps the raw range 0..voxel_value_range into display units, e.g. range 4095, slope
			// 1, intercept -1024 gives -1024..3071 with midpoint 1023.
			final int min = 0 * is.get_slope() + is.get_intercept();
			final int max = is.get_voxel_value_range() * is.get_slope() + is.get_intercept();

			// Keeps the option writes below from starting an auto update run.
			_init_phase = true;

			_jrs.setMinimum(min);
			_jrs.setMaximum(max);

			// Both ends start at the midpoint, so the selected range is empty in width until the
			// user widens it.
			_jrs.setRange(min + (max - min) / 2, min + (max - min) / 2);

			Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MIN, min + (max - min) / 2);
			Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MAX, min + (max - min) / 2);

			_init_phase = false;
		}
	}

	@Override
	public String get_name() {
		return "SegGen Range";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {

		if (obj == SegGenRange.class) {

			if (opt_name == OPT_MIN || opt_name == OPT_MAX) {

				final ImageStack is = MasterControl.get_is();

				// The slider works in display units, but the histogram is indexed by raw voxel
				// values, hence the conversion below.
				_jrs.setRange(Settings.get_int_option(SegGenRange.class, OPT_MIN), Settings.get_int_option(SegGenRange.class, OPT_MAX));

				// histogram is applied to voxelcube (slope/intercept not included)
				final int min = (Settings.get_int_option(SegGenRange.class, OPT_MIN) - is.get_intercept()) / is.get_slope();
				final int max = (Settings.get_int_option(SegGenRange.class, OPT_MAX) - is.get_intercept()) / is.get_slope();

				_hp.highlight_area(min, max, new Color(255, 0, 0, 64));

				// Runs only outside the init phase, with auto update on and a range wider than one
				// raw value, so the midpoint reset never starts a segmentation.
				if (!_init_phase && Settings.get_bool_option(SegGenRange.class, OPT_AUTO_UPDATE) && max - min > 0) {
					// A run still going takes the new range in another pass, off the calling thread.
					if (_rg_thread != null && _rg_thread.getState() != Thread.State.TERMINATED)
						_rg_thread.restart();
					else {
						_rg_thread = new CreateRangeSegThread(true, this);
						_rg_thread.start();
					}
				}
			}

			// Repaints for any change to this class's options, not only min and max.
			repaint();
		}
	}
}
