package misc.transform;

import javax.vecmath.Point3f;

/**
 * Maps voxel indices of one volume to positions in another.
 */
public abstract class Transformation {

	/**
	 * Returns a new point for each call.
	 */
	public abstract Point3f transform(int x, int y, int z);
}
