/*
 * Grows a segment from the image's seed voxels, taking in six-connected neighbours whose mapped
 * value lies strictly inside a window around the average seed value. The window's half-width is
 * variance times half the value range, or times 128 when ROI values are used, and is divided per
 * axis by voxel spacing when that option is on. A second bit cube, one voxel larger on every side,
 * records which voxels have been tested. It is pre-filled with a frame just outside the bounding
 * box and with the block segments chosen in the selector, so growth never crosses them. Generate,
 * or a variance change with auto update on, starts a worker or restarts the running one, which
 * then rereads settings and seeds on its next pass.
 */
package main.seggen;

import gui.SegSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.StopWatch;
import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

public final class SegGenRegionGrow extends SegGen implements SettingsOwner {



	private final class CreateRegionGrowThread extends SegmentingThread {

		/**
		 * Marks voxels already tested, stored shifted by +1 on each axis so the neighbour x-1 of
		 * voxel 0 lands at index 0.
		 */
		private BitCube _gotcha;


		public CreateRegionGrowThread(boolean monitor, SettingsOwner parent) {
			super(parent, monitor);

			_label = "region grow segmentation";
		}

		private void init_gotcha() {

			final BitCube bc = _seg.get_bc();

			_gotcha = new BitCube(bc.get_dim_x()+2, bc.get_dim_y()+2, bc.get_dim_z()+2);

			// The bounding box minimum sits at bb_min+1 in shifted coordinates, so the frame lies
			// one voxel outside the box, e.g. box x 0..99 gives frame planes at 0 and 101.
			final int min_x_border = 1 + SegGenRegionGrow._bb_min[0] - 1;
			final int max_x_border = 1 + SegGenRegionGrow._bb_max[0] + 1;

			final int min_y_border = 1 + SegGenRegionGrow._bb_min[1] - 1;
			final int max_y_border = 1 + SegGenRegionGrow._bb_max[1] + 1;

			final int min_z_border = 1 + SegGenRegionGrow._bb_min[2] - 1;
			final int max_z_border = 1 + SegGenRegionGrow._bb_max[2] + 1;


			/* xy-Ebene
			 */
			for (int x=min_x_border; x<max_x_border; x++) {
				for (int y=min_y_border; y<max_y_border; y++) {
					_gotcha.setXYZ(x, y, min_z_border, true);
					_gotcha.setXYZ(x, y, max_z_border, true);
				}
			}

			/* xz-Ebene
			 */
			for (int x=min_x_border; x<max_x_border; x++) {
				for (int z=min_z_border; z<max_z_border; z++) {
					_gotcha.setXYZ(x, min_y_border, z, true);
					_gotcha.setXYZ(x, max_y_border, z, true);
				}
			}

			/* yz-Ebene
			 */
			for (int y=min_y_border; y<max_y_border; y++) {
				for (int z=min_z_border; z<max_z_border; z++) {
					_gotcha.setXYZ(min_x_border, y, z, true);
					_gotcha.setXYZ(max_x_border, y, z, true);
				}
			}


			/* add block segment
			 */
			if (_seg_sel.get_selected_segments() != null && _seg_sel.get_selected_segments().size() > 0) {

				final LinkedList<Segment> block_list = _seg_sel.get_selected_segments();
				final Iterator<Segment> block_list_it = block_list.iterator();

				while (block_list_it.hasNext()) {

					final Segment block_seg = block_list_it.next();
					final BitCube shifted_block_bc = new BitCube(_gotcha.get_dim_x(), _gotcha.get_dim_y(), _gotcha.get_dim_z());
					// Block segments are copied with the same +1 offset so their voxels line up
					// with _gotcha and count as already tested.
					shifted_block_bc.copy_data_from(block_seg.get_bc(), 1, 1, 1);
					_gotcha.add(shifted_block_bc);
				}
			}
		}

		@Override
		public void my_run() {

			do {
				_restart = false;

				// Prepares _value_mapping, which turns each voxel value into the value compared
				// below, following the ROI option.
				init_color_mapping(Settings.get_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_USE_ROI_VALUES));

				if (_monitor) {
					set_progress_min(0);
					set_progress_val(0);
				}

				final ImageStack is = MasterControl.get_is();
				final BitCube bc = _seg.get_bc();
				final RegularGrid3i vc = is.get_voxel_cube();
				final VoxelQueue todo = new VoxelQueue(1024);

				init_gotcha();


				// seed_value = average mapped voxel value of the used seeds
				final Iterator<Voxel> vi = is.get_seeds().iterator();
				double seed_value = 0;
				int seed_count = 0;

				while (vi.hasNext()) {

					final Voxel seed = vi.next();

					// With the bounding box on, seeds outside it are neither averaged nor queued.
					if (SegGenRegionGrow._use_bb && !SegGenRegionGrow._seg_gen_bb.is_inside(seed))
						continue;

					// Seeds are queued without a window check, so each seed that is used always
					// ends up in the segment.
					seed_value += _value_mapping[vc.get(seed._x, seed._y, seed._z)];	// use voxelvalue modified by remap function
					todo.store(seed);
					seed_count++;
				}

				final double variance = Settings.get_double_option(SegGenRegionGrow.class, OPT_VARIANCE);
				// With no usable seed this gives NaN, but the queue is then empty and the segment
				// stays cleared.
				seed_value /= seed_count;	// calculate average value

				// total max contains half the voxelvalue range after remapping
				final int total_max;

				// E.g. variance 0.1 with ROI values gives half-width 12.8; seed 100 then yields
				// bounds 87 and 113, and the strict tests below accept 88..112. With x spacing 0.5
				// the x half-width doubles to 25.6.
				if (Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_ROI_VALUES))		// voxel values are between 0 and 255 if remap is used
					total_max = 128;
				else
					total_max = is.get_voxel_value_range() / 2;

				// minimum and maximum voxel value determined by seed voxel +-variance
				// total_max is used to scale variance to a reasonable value
				// if Use Spacing is set, x-, y- and z-variance is scaled by spacing
				final int seed_min_x, seed_max_x;
				final int seed_min_y, seed_max_y;
				final int seed_min_z, seed_max_z;

				if (Settings.get_bool_option(SegGenRegionGrow.class, OPT_USE_SPACING)) {

					seed_min_x = (int) Math.round(seed_value - variance * total_max / is.get_x_spacing());
					seed_max_x = (int) Math.round(seed_value + variance * total_max / is.get_x_spacing());

					seed_min_y = (int) Math.round(seed_value - variance * total_max / is.get_y_spacing());
					seed_max_y = (int) Math.round(seed_value + variance * total_max / is.get_y_spacing());

					seed_min_z = (int) Math.round(seed_value - variance * total_max / is.get_z_spacing());
					seed_max_z = (int) Math.round(seed_value + variance * total_max / is.get_z_spacing());

				} else {
					seed_min_x = (int) Math.round(seed_value - variance * total_max);
					seed_max_x = (int) Math.round(seed_value + variance * total_max);

					seed_min_y = (int) Math.round(seed_value - variance * total_max);
					seed_max_y = (int) Math.round(seed_value + variance * total_max);

					seed_min_z = (int) Math.round(seed_value - variance * total_max);
					seed_max_z = (int) Math.round(seed_value + variance * total_max);
				}


				// Cleared on every pass, so a restart rebuilds the segment from scratch.
				bc.clear();

				// num counts fetched voxels for the progress bar; max keeps the peak worklist
				// size.
				int num = 0, max = 0;

				final StopWatch sw = new StopWatch();

				sw.start();

				final Voxel next = new Voxel();

				// A restart request ends this pass early, and the outer loop starts over with
				// fresh settings and seeds.
				while (todo.size() > 0 && !_restart) {

					if (todo.size() > max)
						max = todo.size();

					// Stopping returns at once, so the partial segment is not published a final
					// time.
					if (_stop_soon)
						return;

					if (_restart) continue;

					if (_monitor) {
						set_progress_max(num + todo.size());
						set_progress_val(num+1);

						// Partial results are published at most every 50 milliseconds while the
						// grow is monitored.
						if (sw.get_ms() >= 50) {		// update at most every 50 milliseconds
							_seg.new_data(true);
							sw.reset();
						}
					}

					num++;

					todo.fetch(next);

					// A voxel joins the segment when it is fetched, not when it is queued.
					bc.setXYZ(next._x, next._y, next._z, true);

					// test the six neighbours x-1, x+1, y-1, y+1, z-1, z+1
					// (_gotcha is shifted by one voxel in each direction)

					if (!_gotcha.getXYZ(next._x, next._y + 1, next._z + 1)) {
						// Each neighbour is marked before its value is checked, so a rejected
						// voxel is never tested again, and frame marks keep voxel reads inside the
						// bounding box.
						_gotcha.setXYZ(next._x, next._y + 1, next._z + 1, true);
						final int value = _value_mapping[vc.get(next._x - 1, next._y, next._z)];
						if (value > seed_min_x && value < seed_max_x)
							todo.store(next._x -1, next._y, next._z);
					}

					if (!_gotcha.getXYZ(next._x + 2, next._y + 1, next._z + 1)) {
						_gotcha.setXYZ(next._x + 2, next._y + 1, next._z + 1, true);
						final int value = _value_mapping[vc.get(next._x + 1, next._y, next._z)];
						if (value > seed_min_x && value < seed_max_x)
							todo.store(next._x +1, next._y, next._z);
					}

					if (!_gotcha.getXYZ(next._x + 1, next._y, next._z + 1)) {
						_gotcha.setXYZ(next._x + 1, next._y, next._z + 1, true);
						final int value = _value_mapping[vc.get(next._x, next._y - 1, next._z)];
						if (value > seed_min_y && value < seed_max_y)
							todo.store(next._x, next._y - 1, next._z);
					}

					if (!_gotcha.getXYZ(next._x + 1, next._y + 2, next._z + 1)) {
						_gotcha.setXYZ(next._x + 1, next._y + 2, next._z + 1, true);
						final int value = _value_mapping[vc.get(next._x, next._y + 1, next._z)];
						if (value > seed_min_y && value < seed_max_y)
							todo.store(next._x, next._y + 1, next._z);
					}

					if (!_gotcha.getXYZ(next._x + 1, next._y + 1, next._z)) {
						_gotcha.setXYZ(next._x + 1, next._y + 1, next._z, true);
						final int value = _value_mapping[vc.get(next._x, next._y, next._z - 1)];
						if (value > seed_min_z && value < seed_max_z)
							todo.store(next._x, next._y, next._z -1);
					}

					if (!_gotcha.getXYZ(next._x + 1, next._y + 1, next._z + 2)) {
						_gotcha.setXYZ(next._x + 1, next._y + 1, next._z + 2, true);
						final int value = _value_mapping[vc.get(next._x, next._y, next._z + 1)];
						if (value > seed_min_z && value < seed_max_z)
							todo.store(next._x, next._y, next._z +1);
					}
				}

				// _restart is true if rt has been restarted and seed list must be updated
			} while (_restart);

			// Publishes the result once after the last pass.
			_seg.new_data(true);
		}
	}

	/**
	 * Default 0.1; the slider below limits it to 0.0..0.5.
	 */
	public final static String OPT_VARIANCE = Settings.register_double_opt(SegGenRegionGrow.class, "Variance", "The variance used for region grow algorithm (each voxel that differs" +
			"variance * max possible value from the seed value is accepted).", 0.1);
	public final static String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenRegionGrow.class, "Auto Update", "Update Segment immidiately when variance changes", false);
	public final static String OPT_USE_ROI_VALUES = Settings.register_bool_opt(SegGenRegionGrow.class, "Use ROI Values", "If enabled, the voxel the visual voxel values (= voxel values modified by ROI function) are used", false);
	public final static String OPT_USE_SPACING = Settings.register_bool_opt(SegGenRegionGrow.class, "Use Spacing", "If enabled, the variance is scaled with the voxel spacing in x-, y- and z-direction", true);

	private final JDoubleOptionTFSlider _jtf_variance;
	private final JBoolOptionCheckbox _jbocb_auto_update;
	private final JBoolOptionCheckbox _jbocb_use_visuell_grad;
	private final JBoolOptionCheckbox _jbocb_use_spacing;

	private final SegSelector _seg_sel;

	private CreateRegionGrowThread _rg_thread;


	public SegGenRegionGrow(Segment seg) {
		super(seg);

		Settings.register_class_listener(SegGenRegionGrow.class, this);

		// Segments selected here are copied into _gotcha and act as walls the grow cannot enter.
		_seg_sel = new SegSelector();
		_seg_sel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		_jbocb_use_spacing = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_USE_SPACING);
		_jbocb_auto_update = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_AUTO_UPDATE);
		_jtf_variance = new JDoubleOptionTFSlider(SegGenRegionGrow.class, OPT_VARIANCE, 0.0, 0.5);
		_jbocb_use_visuell_grad = new JBoolOptionCheckbox(SegGenRegionGrow.class, OPT_USE_ROI_VALUES);

		final JButton but_gen = new JButton("Generate");

		but_gen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				start_region_grow();
			}

		});

		final JPanel jp_generate = new JPanel();

		jp_generate.add(but_gen);
		jp_generate.add(_jbocb_auto_update);

		final GMPanel yp_variance = new GMPanel();

		yp_variance.add("_jbocb_use_visuell_grad", _jbocb_use_visuell_grad);
		yp_variance.add("_jbocb_use_spacing", _jbocb_use_spacing);
		yp_variance.add("_jtf_variance", _jtf_variance);
		yp_variance.add("jp_generate", jp_generate);

		yp_variance.set_layout(""
				+ "<table width='100%'>"
				+ "  <tr>"
				+ "    <td width='98%' anchor='west'>Variance:</td>"
				+ "    <td width='1%' anchor='east'>::_jbocb_use_spacing::</td>"
				+ "    <td width='1%' anchor='east'>::_jbocb_use_visuell_grad::</td>"
				+ "  </tr>"
				+ "<tr>"
				+ "    <td colspan='3' fill='horizontal'>::_jtf_variance::</td>"
				+ "  </tr>"
				+ "<tr>"
				+ "    <td colspan='3'>::jp_generate::</td>"
				+ "  </tr>"
				+ "</table>");

		final JPanel jp_seg_sel = new JPanel();

		jp_seg_sel.setLayout(new BorderLayout());
		jp_seg_sel.add(new JLabel("Block Segment"), BorderLayout.NORTH);
		jp_seg_sel.add(_seg_sel, BorderLayout.CENTER);

		add("yp_variance", yp_variance);
		add("_auto_update", _jbocb_auto_update);
		add("_seg_sel", _seg_sel);
		add("but_gen", but_gen);
		add("jp_seg_sel", jp_seg_sel);

		set_layout(""
				+ "<table width='100%' cellpadding='2' border='0'>"
				+ "  <tr>"
				+ "    <td width='99%' fill='horizontal'>::yp_variance::</td>"
				+ "    <td width='1%' align='center'>::jp_seg_sel::</td>"
				+ "  </tr>"
				+ "</table>");
	}

	/**
	 * A running worker is asked to restart rather than starting a second one, so only one grow at
	 * a time is started through this method.
	 */
	private void start_region_grow() {

		if (_rg_thread != null && _rg_thread.getState() != Thread.State.TERMINATED)
			_rg_thread.restart();
		else {
			_rg_thread = new CreateRegionGrowThread(true, this);
			_rg_thread.start();
		}
	}

	@Override
	public String get_name() {
		return "SegGen Region Grow";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		// Only variance changes trigger auto update; the other options take effect on the next
		// run.
		if (obj == SegGenRegionGrow.class && opt_name == SegGenRegionGrow.OPT_VARIANCE && Settings.get_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_AUTO_UPDATE))
			start_region_grow();
	}
}
