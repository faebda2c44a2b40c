package misc.grid;

/**
 * Regular grid of 3 dimensions, storing an int item in each element. Indexing is handled
 * internally in x, y, z order. Only two elements can be stored in a single 32 bit integer,
 * so one has to be careful when reading/writing.
 *
 */
public final class VoxelCube32Pack16 extends RegularGrid3i
{

	private final int _dz;

	/**
	 * page size is the size of a single image. pages are stored one after the other.
	 *
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 */
	public VoxelCube32Pack16(int dim_x, int dim_y, int dim_z)
	{
		super(dim_x, dim_y, dim_z);
		_dz = _dim_x * _dim_y;

		// allocate only half the needed elements, two 16 bit elements fit in a single 32 integer
		// we need to allocate one extra elements
		long voxel_number = (long) _dim_x * _dim_y * _dim_z;
		long int_number = voxel_number / 2 + 1;
		_data = new int[(int)int_number];
	}

	public VoxelCube32Pack16(RegularGrid3i rg3i)
	{
		super(rg3i._dim_x, rg3i._dim_y, rg3i._dim_z);
		_dz = _dim_x * _dim_y;

		if (rg3i.getClass() != getClass()) {
			int voxel_num = _dim_z * _dim_y * _dim_x;
			_data = new int[voxel_num / 2 + 1];
			for (int i = 0; i < voxel_num; i++) {
				set(i, rg3i.get(i) & 0xffff);
			}
		}
		else {
			_data = new int[rg3i._data.length];
			System.arraycopy(rg3i._data, 0, _data, 0, _data.length);
		}
	}

	public int get(int position)
	{
		if ((position & 1) == 0) {
			// even
			return (_data[position >>> 1] & 0xffff);
		}
		else {
			// odd: return upper 16 bits
			return (_data[position >>> 1] >>> 16);
		}
	}

	public int get(final int x, final int y, final int z)
	{
		final int i = (_dz * z + y * _dim_x + x);
		if ((i & 1) == 0) {
			// even
			return (_data[i >>> 1] & 0xffff);
		}
		else {
			// odd
			return (_data[i >>> 1] >>> 16);
		}
	}

	public void add(int position, int value)
	{
		// Sums wrap modulo 65536: 65535 + 1 stores 0.
		final int result = get(position) + value;
		set(position, result & 0xffff);
	}

	public void add(int x, int y, int z, int value)
	{
		//TODO: implement in faster way
		final int result = get(x, y, z) + value;
		set(x, y, z, result & 0xffff);
	}

	/**
	 * value must lie in 0..0xffff. For even positions, higher bits would be ORed into the odd
	 * neighbour's half.
	 */
	public void set(final int position, final int value)
	{
		if ((position & 1) == 0) {
			// even
			_data[position >>> 1] &= ~0xffff; // clear lower half
			_data[position >>> 1] |= value;
		}
		else {
			// odd
			_data[position >>> 1] &= 0xffff; // clear upper half
			_data[position >>> 1] |= (value << 16);
		}
	}

	public void set(final int x, final int y, final int z, final int value)
	{
		final int i = (_dz * z + y * _dim_x + x);
		if ((i & 1) == 0) {
			// even
			_data[i >>> 1] &= ~0xffff; // clear lower half
			_data[i >>> 1] |= value;
		}
		else {
			// odd
			_data[i >>> 1] &= 0xffff; // clear upper half
			_data[i >>> 1] |= (value << 16);
		}
	}
}
