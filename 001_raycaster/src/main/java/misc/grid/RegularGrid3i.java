/*
 * Abstract int-valued 3D grid keeping the dimensions and a backing array that subclasses allocate
 * in their constructors and index in their own layout. get_voxel_number is the full product, e.g.
 * 32x32x64 gives 65536, and get_img_size one z-slice, here 1024.
 */
package misc.grid;

/**
 * Regular grid of 3 dimensions, storing int items
 * 
 */
public abstract class RegularGrid3i implements RegularGrid3
{

	protected int[] _data;
	protected int _dim_x;

	protected int _dim_y;
	protected int _dim_z;

	public RegularGrid3i(int dim_x, int dim_y, int dim_z)
	{
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
	}

	public int get_dim_x()
	{
		return _dim_x;
	}

	public int get_dim_y()
	{
		return _dim_y;
	}

	public int get_dim_z()
	{
		return _dim_z;
	}

	public int get_voxel_number()
	{
		return (_dim_x * _dim_y * _dim_z);
	}

	@Override
	public void clear()
	{
		// Zeros every word of the backing array, and with it every packed voxel.
		for (int i = 0; i < _data.length; i++) {
			_data[i] = 0;
		}

	}

	public abstract int get(int x, int y, int z);

	public abstract int get(int position);

	public abstract void set(int position, int value);

	public abstract void set(int x, int y, int z, int value);

	public abstract void add(int x, int y, int z, int value);

	public abstract void add(int position, int value);

	public int get_img_size()
	{
		return _dim_x * _dim_y;
	}

	@Deprecated
	public int[] get_data()
	{
		return _data;
	}
}
