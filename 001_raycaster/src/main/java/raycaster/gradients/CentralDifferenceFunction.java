/*
 * Estimates the gradient at a flattened grid index by central differences. It reads the neighbours
 * at index plus and minus 1, dim_x and img_size, so the index must not lie on the grid border.
 */
package raycaster.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

public final class CentralDifferenceFunction implements GradientFunction
{	
	private final int _dim_x;
	private final int _img_size;
	
	public CentralDifferenceFunction(final int dim_x, final int img_size)
	{
		_dim_x = dim_x;
		_img_size = img_size;		
	}

	@Override
	public void calculate_gradient(final RegularGrid3i data, final int index, final float weight, final Vector3f gradient)
	{
		// Halving spreads the difference over the two-voxel span: neighbours 10 and 4 with weight
		// 1 give 3.
		final float w = weight*0.5f;
		gradient.x = w*((data.get(index+1)-data.get(index-1)));
		gradient.y = w*((data.get(index+_dim_x)-data.get(index-_dim_x)));
		gradient.z = w*((data.get(index+_img_size)-data.get(index-_img_size)));
	}

	@Override
	public int get_filter_radius()
	{
		return 1;
	}

}
