package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.YaDiV;

import misc.StopWatch;
import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

/**
 * Common part of the active contour generators: a level set phi over the active box, negative
 * inside, started from the selection or, without one, from small balls around the seeds. Each
 * step moves the front along its normal by force(i) (positive: outwards) and smooths it by
 * smooth(i) times the Laplacian of phi. The result (phi < 0) becomes the selection.
 */
abstract class SegGenLevelSet extends SegGen implements SettingsOwner {

	private final class LevelSetThread extends SegmentingThread {

		LevelSetThread() {
			super(SegGenLevelSet.this, true);
			_label = get_name();
		}

		@Override
		public void my_run() {
			do {
				_restart = false;
				if (!start_phi())
					return;
				prepare();
				final int iterations = Settings.get_int_option(_cls, _opt_iterations);
				final float dt = Settings.get_double_option(_cls, _opt_time_step).floatValue();
				init_progress_measure(get_name() + " ...", 0, iterations, 0);
				final StopWatch sw = new StopWatch(true);
				for (int it = 0; it < iterations && !_restart; it++) {
					if (_stop_soon)
						return;
					step(dt);
					set_progress_val(it + 1);
					if (sw.get_ms() >= 50) {
						write_selection();
						sw.reset();
					}
				}
			} while (_restart);
			write_selection();
		}
	}

	// the options of the subclass
	private final Class<?> _cls;
	private final String _opt_iterations, _opt_time_step, _opt_use_roi, _opt_auto_update;
	private LevelSetThread _thread;

	// the active box: its first voxel and its size; the image (0..1) and phi over it
	protected final int[] _lo = new int[3];
	protected int _nx, _ny, _nz;
	protected float[] _img;
	protected float[] _phi;

	/**
	 * weights: double options of cls shown as sliders from 0 to 2.
	 */
	SegGenLevelSet(Segment seg, Class<?> cls, String opt_iterations, String opt_time_step, String opt_use_roi,
			String opt_auto_update, String[] weights) {
		super(seg);
		_cls = cls;
		_opt_iterations = opt_iterations;
		_opt_time_step = opt_time_step;
		_opt_use_roi = opt_use_roi;
		_opt_auto_update = opt_auto_update;

		JButton but_gen = new JButton("Generate");
		but_gen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start_level_set();
			}
		});
		JPanel jp_generate = new JPanel();
		jp_generate.add(but_gen);
		jp_generate.add(new JBoolOptionCheckbox(cls, opt_auto_update));

		add("iterations", new JIntegerOptionTextfield(cls, opt_iterations, 5));
		add("time_step", new JDoubleOptionTFSlider(cls, opt_time_step, 0.01, 0.5));
		add("use_roi", new JBoolOptionCheckbox(cls, opt_use_roi));
		add("jp_generate", jp_generate);
		StringBuilder layout = new StringBuilder("<table width='100%' cellpadding='2' border='0'>"
				+ "<tr><td anchor='west' width='1%'>Iterations:</td><td anchor='west'>::iterations::</td>"
				+ "<td anchor='east'>::use_roi::</td></tr>"
				+ "<tr><td anchor='west'>Time Step:</td><td colspan='2' fill='horizontal'>::time_step::</td></tr>");
		for (int i = 0; i < weights.length; i++) {
			JComponent slider = new JDoubleOptionTFSlider(cls, weights[i], 0, 2);
			add("weight" + i, slider);
			layout.append("<tr><td anchor='west'>" + weights[i] + ":</td><td colspan='2' fill='horizontal'>::weight" + i
					+ "::</td></tr>");
		}
		set_layout(layout.append("<tr><td colspan='3'>::jp_generate::</td></tr></table>").toString());
		Settings.register_class_listener(cls, this);
	}

	/**
	 * Outward speed of the front at voxel i of the box.
	 */
	protected abstract float force(int i);

	/**
	 * Weight of the smoothing at voxel i of the box.
	 */
	protected abstract float smooth(int i);

	/**
	 * Called once before the steps, and before each step.
	 */
	protected void prepare() {
	}

	protected void prepare_step() {
	}

	/**
	 * Starts a run, or asks a running one to start over.
	 */
	private void start_level_set() {
		if (_thread != null && _thread.getState() != Thread.State.TERMINATED)
			_thread.restart();
		else {
			_thread = new LevelSetThread();
			_thread.start();
		}
	}

	protected final int index(int x, int y, int z) {
		return (z * _ny + y) * _nx + x;
	}

	/**
	 * Reads the box and the image and makes the starting phi; false when there is neither a
	 * selection nor a seed in the box.
	 */
	private boolean start_phi() {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		boolean roi = Settings.get_bool_option(_cls, _opt_use_roi);
		init_color_mapping(roi);
		float scale = 1f / Math.max(1, roi ? 255 : is.get_voxel_value_range() - 1);
		for (int i = 0; i < 3; i++)
			_lo[i] = _bb_min[i];
		_nx = _bb_max[0] - _bb_min[0] + 1;
		_ny = _bb_max[1] - _bb_min[1] + 1;
		_nz = _bb_max[2] - _bb_min[2] + 1;
		_img = new float[_nx * _ny * _nz];
		_phi = new float[_img.length];
		BitCube bc = _seg.get_bc();
		boolean any = false;
		for (int z = 0; z < _nz; z++)
			for (int y = 0; y < _ny; y++)
				for (int x = 0; x < _nx; x++) {
					_img[index(x, y, z)] = _value_mapping[vc.get(x + _lo[0], y + _lo[1], z + _lo[2])] * scale;
					boolean in = bc.getXYZ(x + _lo[0], y + _lo[1], z + _lo[2]);
					_phi[index(x, y, z)] = in ? -1 : 1;
					any |= in;
				}
		if (any)
			return true;
		// balls of radius 2 around the seeds in the box
		java.util.Arrays.fill(_phi, 3);
		for (Iterator<Voxel> vi = is.get_seeds().iterator(); vi.hasNext();) {
			Voxel s = vi.next();
			if (s._x < _lo[0] || s._y < _lo[1] || s._z < _lo[2] || s._x >= _lo[0] + _nx || s._y >= _lo[1] + _ny
					|| s._z >= _lo[2] + _nz)
				continue;
			any = true;
			for (int z = 0; z < _nz; z++)
				for (int y = 0; y < _ny; y++)
					for (int x = 0; x < _nx; x++) {
						int dx = x + _lo[0] - s._x, dy = y + _lo[1] - s._y, dz = z + _lo[2] - s._z;
						float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - 2;
						_phi[index(x, y, z)] = Math.min(_phi[index(x, y, z)], Math.max(-3, Math.min(3, d)));
					}
		}
		if (!any)
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, get_name() + ": no selection and no seed in the box");
		return any;
	}

	// phi at (x, y, z), the border value repeated outside the box
	private float at(int x, int y, int z) {
		return _phi[index(Math.max(0, Math.min(_nx - 1, x)), Math.max(0, Math.min(_ny - 1, y)), Math.max(0, Math.min(_nz - 1, z)))];
	}

	private static float sq(float f) {
		return f * f;
	}

	/**
	 * One step: the front moves by force (upwind differences), and is smoothed by the
	 * Laplacian. phi is kept within [-3, 3].
	 */
	private void step(float dt) {
		prepare_step();
		float[] next = new float[_phi.length];
		for (int z = 0; z < _nz; z++)
			for (int y = 0; y < _ny; y++)
				for (int x = 0; x < _nx; x++) {
					int i = index(x, y, z);
					float p = _phi[i];
					float xm = p - at(x - 1, y, z), xp = at(x + 1, y, z) - p;
					float ym = p - at(x, y - 1, z), yp = at(x, y + 1, z) - p;
					float zm = p - at(x, y, z - 1), zp = at(x, y, z + 1) - p;
					float f = force(i);
					float grad = f > 0
						? (float) Math.sqrt(sq(Math.max(xm, 0)) + sq(Math.min(xp, 0)) + sq(Math.max(ym, 0))
							+ sq(Math.min(yp, 0)) + sq(Math.max(zm, 0)) + sq(Math.min(zp, 0)))
						: (float) Math.sqrt(sq(Math.min(xm, 0)) + sq(Math.max(xp, 0)) + sq(Math.min(ym, 0))
							+ sq(Math.max(yp, 0)) + sq(Math.min(zm, 0)) + sq(Math.max(zp, 0)));
					float laplace = xp - xm + yp - ym + zp - zm;
					next[i] = Math.max(-3, Math.min(3, p - dt * f * grad + dt * smooth(i) * laplace));
				}
		_phi = next;
	}

	private void write_selection() {
		BitCube bc = _seg.get_bc();
		bc.clear();
		for (int z = 0; z < _nz; z++)
			for (int y = 0; y < _ny; y++)
				for (int x = 0; x < _nx; x++)
					if (_phi[index(x, y, z)] < 0)
						bc.setXYZ(x + _lo[0], y + _lo[1], z + _lo[2], true);
		_seg.new_data(true);
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (obj == _cls && opt_name != _opt_auto_update && Settings.get_bool_option(_cls, _opt_auto_update))
			start_level_set();
	}
}
