package raycaster;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.Voxel;

/**
 * Samples a ray only in the cells the visibility octree marks visible: consecutive visible cells
 * are rendered as one interval, and each empty stretch is jumped over in the largest empty cell
 * that holds it. Samples lie on the same multiples of the sample distance either way, so the
 * image is the one the ray gives without skipping.
 */
public final class EmptySpaceSkipping implements RayStrategy {
	// steps past a cell's exit, so that the next point lies in the next cell
	private static final float EPSILON = 1e-4f;

	private final BinVolumeOctree _bvo;
	private final Point3f _p = new Point3f();
	private final Voxel _index = new Voxel();
	private final Voxel _parent = new Voxel();

	public EmptySpaceSkipping(BinVolumeOctree bvo) {
		_bvo = bvo;
	}

	@Override
	public void cast_ray(Ray ray, float t_start, float t_stop) {
		final int max_level = _bvo.get_max_level();
		if (!_bvo.is_visible(max_level, 0, 0, 0))
			return;
		float t = t_start;
		// start of the visible run not rendered yet, or -1
		float run_start = -1;
		while (t < t_stop && !ray.is_terminated()) {
			ray.eval(t, _p);
			_bvo.make_index(0, _p, _index);
			int level = 0;
			final boolean visible = _bvo.is_visible(0, _index);
			if (visible) {
				if (run_start < 0)
					run_start = t;
			} else {
				if (run_start >= 0) {
					ray.render_interval(run_start, t);
					run_start = -1;
				}
				// climb to the largest empty cell
				for (_bvo.parent_index(_index, _parent); level < max_level && !_bvo.is_visible(level + 1, _parent); _bvo
						.parent_index(_index, _parent)) {
					_index.set(_parent._x, _parent._y, _parent._z);
					level++;
				}
			}
			t = Math.max(cell_exit(ray, level), t) + EPSILON;
		}
		if (run_start >= 0 && !ray.is_terminated())
			ray.render_interval(run_start, t_stop);
	}

	/**
	 * The t at which the ray leaves the cell _index of the level.
	 */
	private float cell_exit(Ray ray, int level) {
		final Point3f base = ray.get_base();
		final Vector3f dir = ray.get_dir();
		return Math.min(axis_exit(base.x, dir.x, _index._x, level),
				Math.min(axis_exit(base.y, dir.y, _index._y, level), axis_exit(base.z, dir.z, _index._z, level)));
	}

	private static float axis_exit(float base, float dir, int index, int level) {
		if (dir > 0)
			return (((index + 1) << level) - base) / dir;
		if (dir < 0)
			return ((index << level) - base) / dir;
		return Float.MAX_VALUE;
	}
}
