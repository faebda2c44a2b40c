/*
 * Holds a −1..1 box and a helper that compares two ray–box intersections.
 */
package tests;

import raycaster.Ray;

public class RayCastingTest {

	float[] box_min = new float[] {-1, -1, -1};
	float[] box_max = new float[] {+1, +1, +1};


	boolean sameResult(Ray.BoxIntersection r1, Ray.BoxIntersection r2) {
		// The same reference matches, both null included; a single null fails; otherwise near and
		// far must agree within 1e-4.
		if (r1 == r2)
			return true;
		
		if (r1 == null || r2 == null)
			return false;
		
		float epsilon = 1e-4f;
		if (Math.abs(r1.get_near() - r2.get_near()) < epsilon
			&& Math.abs(r1.get_far() - r2.get_far()) < epsilon )
			return true;
			
		return false;
	}




}
