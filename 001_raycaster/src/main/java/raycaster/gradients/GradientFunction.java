package raycaster.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

public interface GradientFunction
{
	/**
	 * Writes the gradient at index into t, scaled by weight; index needs neighbours within the
	 * filter radius.
	 */
	public abstract void calculate_gradient(RegularGrid3i data,
			int index, float weight, Vector3f t);

	/**
	 * 1 = <code>vc</code> is read for index-1 and index+1 only in the
	 * directions x,y and z. <br>
	 * No more and no less.
	 * 
	 * @return the range in xyz directions that is read from
	 */
	public int get_filter_radius();
}
