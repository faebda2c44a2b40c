package misc.grid;

/**
 * Regular grid of 3 dimensions, storing a 32 bit int item in each element. Indexing is handled
 * internally in x, y, z order.
 * 
 */
public final class VoxelCube extends RegularGrid3i
{

	private final int _dz;

	/**
	 * page size is the size of a single image. pages are stored one after the other.
	 * 
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 */
	public VoxelCube(int dim_x, int dim_y, int dim_z)
	{
		super(dim_x, dim_y, dim_z);
		// Slice stride. In a 4x3x2 grid, voxel (1,2,1) maps to 12*1 + 2*4 + 1 = 21.
		_dz = _dim_x * _dim_y;
		_data = new int[_dz * _dim_z];
	}

	public VoxelCube(RegularGrid3i rg3i)
	{
		super(rg3i._dim_x, rg3i._dim_y, rg3i._dim_z);
		_dz = _dim_x * _dim_y;
		// Other grid types may pack their data, so values are copied one at a time through get(i).
		if (rg3i.getClass() != getClass()) {
			// other grid types may pack their data, so copy element by element
			int voxel_num = _dim_z * _dim_y * _dim_x;
			_data = new int[voxel_num];
			for (int i = 0; i < voxel_num; i++) {
				_data[i] = rg3i.get(i);
			}
		}
		else {
			// The same class shares the same layout, so a raw array copy is enough.
			_data = new int[rg3i._data.length];
			System.arraycopy(rg3i._data, 0, _data, 0, _data.length);
		}
	}

	public int get(final int x, final int y, final int z)
	{
		return _data[_dz * z + y * _dim_x + x];
	}

	public int get(int position)
	{
		return _data[position];
	}

	public void add(int x, int y, int z, int value)
	{
		_data[_dz * z + y * _dim_x + x] += value;
	}

	public void add(int position, int value)
	{
		_data[position] += value;

	}

	public void set(final int position, final int value)
	{
		_data[position] = value;
	}

	public void set(final int x, final int y, final int z, final int value)
	{
		_data[_dz * z + y * _dim_x + x] = value;
	}
}
