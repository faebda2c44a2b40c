/*
 * Estimates the gradient at a voxel from all 27 voxels of its 3 by 3 by 3 neighbourhood. Each
 * value is multiplied by its distance from the centre and by its offset along each axis. The
 * products are summed, and each axis is multiplied by a constant precomputed in the static block.
 * Offsets into the flattened grid depend on the grid dimensions, so they are built per instance.
 */
package raycaster.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

public final class RegressionGradients implements GradientFunction
{
	private final int _dim_x;
	private final int _img_size;

	private final int index_offset[] = new int[27];

	public RegressionGradients(final int dim_x, final int img_size)
	{
		_dim_x = dim_x;
		_img_size = img_size;

		for (int z = 0; z < 3; z++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 3; x++)
				{
					final int k = x + 3 * y + 9 * z;
					// Here k = x + 3y + 9z. k 13 is the centre with offset 0, and k 0 is -1 -
					// dim_x - img_size.
					index_offset[k] = ((x - 1) + _dim_x * (y - 1) + _img_size
							* (z - 1));
				}

	}

	@Override
	final public void calculate_gradient(final RegularGrid3i data, final int index, final float weight,
			final Vector3f gradient)
	{
		gradient.set(0F, 0F, 0F);

		for (int k = 0; k < 27; k++)
		{
			final float f = weight_function[k]
					* data.get(index + index_offset[k]);
			gradient.x += f * xk[k];
			gradient.y += f * yk[k];
			gradient.z += f * zk[k];
		}

		gradient.x *= x_normalization*weight;
		gradient.y *= y_normalization*weight;
		gradient.z *= z_normalization*weight;
	}
	
	private static float xk[] = new float[27];
	private static float yk[] = new float[27];
	private static float zk[] = new float[27];

	private static float x_normalization = 0f;
	private static float y_normalization = 0f;
	private static float z_normalization = 0f;

	private static float weight_function[] = new float[27];

	/**
	 * Does pre-work in the initialization phase to speed up the real work
	 */
	static
	{
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 3; x++)
				{
					final int k = x + 3 * y + 9 * z;
					xk[k] = (x - 1);
					yk[k] = (y - 1);
					zk[k] = (z - 1);
					// Distance from the centre: 0 at the centre, 1 for face neighbours, about
					// 1.414 for edge neighbours and about 1.732 for corners, so the centre voxel
					// never contributes.
					weight_function[k] = (float) Math.sqrt((x - 1) * (x - 1)
							+ (y - 1) * (y - 1) + (z - 1) * (z - 1));
				}

		for (int k = 0; k < 27; k++)
		{
			// Per axis, 2 face, 8 edge and 8 corner cells have an offset of plus or minus 1,
			// giving about 2 + 11.31 + 13.86 = 27.17. Each normalization is therefore about
			// 0.0368.
			x_normalization += weight_function[k] * xk[k] * xk[k];
			y_normalization += weight_function[k] * yk[k] * yk[k];
			z_normalization += weight_function[k] * zk[k] * zk[k];
		}

		x_normalization = 1F / x_normalization;
		y_normalization = 1F / y_normalization;
		z_normalization = 1F / z_normalization;
	}

	@Override
	public int get_filter_radius()
	{
		return 2;
	}

}
