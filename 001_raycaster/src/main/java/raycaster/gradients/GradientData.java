/*
 * Declares how callers get the gradient at a voxel index of a volume: directly, blended linearly
 * between two indices by an offset, or added to a vector after scaling.
 */
package raycaster.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

public interface GradientData
{

	public abstract int make_index(int x, int y, int z);

	public abstract void get(RegularGrid3i volume, int index, Vector3f storeHere);

	public abstract void get_interpolated(RegularGrid3i volume, int index_a,
			int index_b, float offset, Vector3f storeHere);

	public abstract void add_scaled(RegularGrid3i volume, Vector3f curr_voxel,
			int index, float comp_alpha);

}
