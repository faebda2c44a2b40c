/*
 * An edge-stopping active contour built on the level set base. Once per run, prepare computes an
 * edge function g over the box from central differences of the scaled image. force and smooth then
 * return the balloon and curvature weights times g. Because prepare reads the options, values read
 * at the start of a run stay in effect until the run restarts.
 */
package main.seggen;

import main.Segment;

import settings.Settings;

/**
 * Geodesic active contour ("edge stopping"): the front grows from the seeds or the selection
 * and is slowed down and stopped by the edges of the image, where g = 1 / (1 + (|grad I| / k)^2)
 * is small.
 */
public final class SegGenSnake extends SegGenLevelSet {

	public final static String OPT_ITERATIONS = Settings.register_int_opt(SegGenSnake.class, "Iterations", "Steps of the contour", 100);
	public final static String OPT_TIME_STEP = Settings.register_double_opt(SegGenSnake.class, "Time Step", "Length of a step", 0.2);
	public final static String OPT_BALLOON = Settings.register_double_opt(SegGenSnake.class, "Balloon Force", "Speed of the growing front", 1.0);
	public final static String OPT_CURVATURE = Settings.register_double_opt(SegGenSnake.class, "Curvature", "Smoothing of the front", 0.2);
	public final static String OPT_EDGE = Settings.register_double_opt(SegGenSnake.class, "Edge Sensitivity",
			"Gradient length (of values scaled to 0..1) at which the front moves at half speed", 0.1);
	public final static String OPT_USE_ROI_VALUES = Settings.register_bool_opt(SegGenSnake.class, "Use ROI Values",
			"If enabled, the visual voxel values (voxel values modified by the ROI function) are used", false);
	public final static String OPT_AUTO_UPDATE = Settings.register_bool_opt(SegGenSnake.class, "Auto Update",
			"Update the selection immediately when an option changes", false);

	// the edge stopping function over the box, the weights of this run
	private float[] _g;
	private float _balloon, _curvature;

	public SegGenSnake(Segment seg) {
		super(seg, SegGenSnake.class, OPT_ITERATIONS, OPT_TIME_STEP, OPT_USE_ROI_VALUES, OPT_AUTO_UPDATE,
				new String[] { OPT_BALLOON, OPT_CURVATURE, OPT_EDGE });
	}

	@Override
	protected void prepare() {
		// The edge option is floored at 1e-6, so a zero or negative value cannot cause a division
		// by zero in the g formula below.
		float k = Math.max(1e-6f, Settings.get_double_option(SegGenSnake.class, OPT_EDGE).floatValue());
		_balloon = Settings.get_double_option(SegGenSnake.class, OPT_BALLOON).floatValue();
		_curvature = Settings.get_double_option(SegGenSnake.class, OPT_CURVATURE).floatValue();
		_g = new float[_img.length];
		for (int z = 0; z < _nz; z++)
			for (int y = 0; y < _ny; y++)
				for (int x = 0; x < _nx; x++) {
					// Each central difference spans two voxels, and the division by 4 below halves
					// it. Example: values 0.2 and 0.4 on the two x sides give gx = 0.2, a gradient
					// length of 0.1; with k = 0.1, g = 1 / (1 + 0.04 / 4 / 0.01) = 0.5, half
					// speed.
					float gx = img(x + 1, y, z) - img(x - 1, y, z);
					float gy = img(x, y + 1, z) - img(x, y - 1, z);
					float gz = img(x, y, z + 1) - img(x, y, z - 1);
					_g[index(x, y, z)] = 1 / (1 + (gx * gx + gy * gy + gz * gz) / 4 / (k * k));
				}
	}

	private float img(int x, int y, int z) {
		// Clamping the indices repeats the border voxel, so at the box faces the difference covers
		// a single voxel but is still halved.
		return _img[index(Math.max(0, Math.min(_nx - 1, x)), Math.max(0, Math.min(_ny - 1, y)), Math.max(0, Math.min(_nz - 1, z)))];
	}

	@Override
	protected float force(int i) {
		// Both weights are scaled by g, so at edges the front slows down and its smoothing
		// weakens; where g is near 0, the front hardly moves.
		return _balloon * _g[i];
	}

	@Override
	protected float smooth(int i) {
		return _curvature * _g[i];
	}

	public String get_name() {
		return "SegGen Snake";
	}
}
