/*
 * Contract for sampling a volume at a continuous point, returning the value and writing the
 * gradient into gradient_return.
 */
package raycaster.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.gradients.GradientData;

/**
 * A filter.
 * 
 */

public interface ReconstructionFilter {

    public float sample(Point3f sample_point, RegularGrid3i volume, GradientData gradient_field, Vector3f gradient_return);

    public int get_filter_radius();
}
