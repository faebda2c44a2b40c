/*
 * Checks whether a Point3i lies at given x, y, z coordinates, comparing each field.
 */
package misc;

import javax.vecmath.Point3i;

public class VecmathUtils {

	private VecmathUtils() {}

	public static boolean point_equals_position(Point3i p, int x, int y, int z) {
		return p.x == x && p.y == y && p.z == z;
	}
}
