/*
 * Computes every requested gradient directly with the configured function and keeps nothing
 * between calls except two scratch vectors. Gradients of the constructor's grid are scaled by
 * 1/max_value; any other grid uses a weight of 1.
 */
package raycaster.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.settings.GradientSettings;

public class GradientsOnTheFly implements GradientData
{

	private final GradientFunction _gradient_function;
	private final float _voxel_cube_normalization;
	/**
	 * Weight for grids other than the constructor's, which leaves their differences unscaled.
	 */
	private final float _bit_cube_normalization = 1f;

	private final int _dim_x;
	private final int _dim_y;

	private final RegularGrid3i _voxel_cube;

	/**
	 * Reused by each call to hold intermediate gradients.
	 */
	private final Vector3f vec1 = new Vector3f();
	private final Vector3f vec2 = new Vector3f();
	
	GradientsOnTheFly(final RegularGrid3i vc, final int max_value, final GradientSettings settings)
	{
		_gradient_function = settings.new_function(vc);

		_voxel_cube_normalization = 1f/max_value;

		_dim_x = vc.get_dim_x();
		_dim_y = vc.get_dim_y();

		_voxel_cube = vc;
	}

	

	@Override
	public void add_scaled(final RegularGrid3i volume, final Vector3f curr_voxel,
			final int index, final float comp_alpha)
	{
		_gradient_function.calculate_gradient(volume,index,volume == _voxel_cube ? _voxel_cube_normalization : _bit_cube_normalization,vec1);
		curr_voxel.x += vec1.x * comp_alpha;
		curr_voxel.y += vec1.y * comp_alpha;
		curr_voxel.z += vec1.z * comp_alpha;
	}

	@Override
	public void get(final RegularGrid3i volume, final int index, final Vector3f storeHere)
	{
		_gradient_function.calculate_gradient(volume,index,volume == _voxel_cube ? _voxel_cube_normalization : _bit_cube_normalization,storeHere);
	}

	@Override
	public void get_interpolated(final RegularGrid3i volume, final int index_a,
			final int index_b, final float offset,
			final Vector3f storeHere)
	{
		// Two full gradient evaluations per call, one per endpoint, then a linear blend: offset
		// 0.25 gives 0.75 of a plus 0.25 of b.
		final float normalization = volume == _voxel_cube ? _voxel_cube_normalization : _bit_cube_normalization;
		_gradient_function.calculate_gradient(volume,index_a,normalization,vec1);
		_gradient_function.calculate_gradient(volume,index_b,normalization,vec2);

		final float offset1 = 1F - offset;
		storeHere.x = vec1.x * offset1 + vec2.x * offset;
		storeHere.y = vec1.y * offset1 + vec2.y * offset;
		storeHere.z = vec1.z * offset1 + vec2.z * offset;
	}
	
	@Override
	public int make_index(final int x, final int y, final int z) {
		// GradientField delegates its make_index here, so all three gradient sources share this
		// row-major layout.
		return x + _dim_x * y + _dim_x * _dim_y * z;
	}

}
