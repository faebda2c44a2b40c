package misc.transform;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;

public class AffineTransformation extends Transformation {

	private final Transform3D _t;

	/**
	 * The identity.
	 */
	public AffineTransformation() {
		_t = new Transform3D();
	}

	public AffineTransformation(Transform3D t) {
		_t = new Transform3D(t);
	}

	@Override
	public Point3f transform(int x, int y, int z) {
		Point3f p = new Point3f(x, y, z);
		_t.transform(p);
		return p;
	}
}
