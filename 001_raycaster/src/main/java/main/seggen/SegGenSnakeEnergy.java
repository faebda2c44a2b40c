/*
 * A region-based contour built on the level set base. Before every step, prepare_step recomputes
 * the mean image value inside the front (phi < 0) and outside it, and force pushes each voxel
 * toward the region whose mean is nearer. The two weights are read once per run in prepare, while
 * the means follow the front step by step.
 */
package main.seggen;

import main.Segment;

import settings.Settings;

/**
 * Region based active contour ("energy function"): a voxel whose value is closer to the mean
 * inside the front than to the mean outside it moves in, the others move out.
 */
public final class SegGenSnakeEnergy extends SegGenLevelSet {

	public final static String OPT_ITERATIONS = Settings.register_int_opt(SegGenSnakeEnergy.class, "Iterations", "Steps of the contour", 100);
	public final static String OPT_TIME_STEP = Settings.register_double_opt(SegGenSnakeEnergy.class, "Time Step", "Length of a step", 0.2);
	public final static String OPT_SMOOTHNESS = Settings.register_double_opt(SegGenSnakeEnergy.class, "Smoothness", "Smoothing of the front", 0.2);
	public final static String OPT_AREA = Settings.register_double_opt(SegGenSnakeEnergy.class, "Area",
			"Shrinks the front (the cost of its inside)", 0.0);
	public final static String OPT_USE_ROI_VALUES = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Use ROI Values",
			"If enabled, the visual voxel values (voxel values modified by the ROI function) are used", false);
	public final static String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenSnakeEnergy.class, "Auto Update",
			"Update the selection immediately when an option changes", false);

	// mean values inside and outside the front, the weights of this run
	private float _c_in, _c_out;
	private float _smoothness, _area;

	public SegGenSnakeEnergy(Segment seg) {
		super(seg, SegGenSnakeEnergy.class, OPT_ITERATIONS, OPT_TIME_STEP, OPT_USE_ROI_VALUES, OPT_AUTO_UPDATE,
				new String[] { OPT_SMOOTHNESS, OPT_AREA });
	}

	@Override
	protected void prepare() {
		_smoothness = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_SMOOTHNESS).floatValue();
		_area = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_AREA).floatValue();
	}

	@Override
	protected void prepare_step() {
		double sum_in = 0, sum_out = 0;
		int n_in = 0;
		for (int i = 0; i < _phi.length; i++)
			if (_phi[i] < 0) {
				sum_in += _img[i];
				n_in++;
			} else
				sum_out += _img[i];
		// Dividing by at least 1 gives an empty inside or outside a mean of 0 instead of NaN.
		_c_in = (float) (sum_in / Math.max(n_in, 1));
		_c_out = (float) (sum_out / Math.max(_phi.length - n_in, 1));
	}

	@Override
	protected float force(int i) {
		float d_in = _img[i] - _c_in, d_out = _img[i] - _c_out;
		// The difference of the squared distances is divided by the squared gap between the means,
		// which is floored at 1e-6. Example: c_in = 0.8, c_out = 0.2 and a voxel of 0.7 give (0.25
		// - 0.01) / 0.36 = 0.67, a positive force that moves the front outwards over that voxel.
		float f = (d_out * d_out - d_in * d_in) / Math.max(1e-6f, (_c_in - _c_out) * (_c_in - _c_out));
		// The area weight is subtracted after the clamp to [-1, 1], so a positive area pulls the
		// front inwards everywhere at that speed.
		return Math.max(-1, Math.min(1, f)) - _area;
	}

	@Override
	protected float smooth(int i) {
		return _smoothness;
	}

	public String get_name() {
		return "SegGen Snake Energy";
	}
}
