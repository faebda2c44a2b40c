package misc.grid;

/**
 * Regular grid of 3 dimensions, storing an int item in each element. Indexing is handled
 * internally in x, y, z order. Only four items can be stored in a single integer, so
 * one has to be careful when setting
 *
 */
public final class VoxelCube32Pack8 extends RegularGrid3i
{

	// an optimization to avoid multiplications when mapping an XYZ index, i = z*_dz+y*_dx+x;
	private final int _dz;

	/**
	 * page size is the size of a single image. pages are stored one after the other.
	 *
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 */
	public VoxelCube32Pack8(int dim_x, int dim_y, int dim_z)
	{
		super(dim_x, dim_y, dim_z);
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
		_dz = _dim_x * _dim_y;

		// allocate only a quarter of the needed elements, four 8 bit elements fit in a single 32 integer
		// we need to allocate one extra elements
		final long voxel_number = (long) _dim_x * _dim_y * _dim_z;
		// 5 voxels need 5/4 + 1 = 2 ints. The +1 covers a partial last int and otherwise leaves
		// one spare.
		final long int_number = voxel_number / 4 + 1;
		_data = new int[(int)int_number];
	}

	public VoxelCube32Pack8(RegularGrid3i rg3i)
	{
		super(rg3i._dim_x, rg3i._dim_y, rg3i._dim_z);
		_dz = _dim_x * _dim_y;

		if (rg3i.getClass() != getClass()) {
			int voxel_num = _dim_z * _dim_y * _dim_x;
			_data = new int[voxel_num / 4 + 1];
			for (int i = 0; i < voxel_num; i++) {
				set(i, rg3i.get(i) & 0xff);
			}
		}
		else {
			_data = new int[rg3i._data.length];
			System.arraycopy(rg3i._data, 0, _data, 0, _data.length);
		}
	}

	public int get(int position)
	{
		// Position 6, for example, reads int 1, bits 16-23.
		switch (position & 3) {
		case 0:
			return (_data[position >>> 2] & 0xff);
		case 1:
			return ((_data[position >>> 2] & 0xff00) >>> 8);
		case 2:
			return ((_data[position >>> 2] & 0xff0000) >>> 16);
		default:
			// Masks the top byte and then shifts it down unsigned, giving 0..255.
			return ((_data[position >>> 2] & ~0xffffff) >>> 24);
		}
	}

	/**
	 * value must lie in 0..255, or bits would spill into the neighbouring bytes of the same int.
	 */
	public void set(int position, int value)
	{
		switch (position & 3) {
		case 0:
			_data[position >>> 2] &= ~0xff; // clear 1st byte
			_data[position >>> 2] |= value;
			break;
		case 1:
			_data[position >>> 2] &= ~0xff00; // clear 2nd byte
			_data[position >>> 2] |= (value << 8);
			break;
		case 2:
			_data[position >>> 2] &= ~0xff0000; // clear 3rd byte
			_data[position >>> 2] |= (value << 16);
			break;
		default:
			// Keeps the lower three bytes and clears the top one.
			_data[position >>> 2] &= 0xffffff; // clear 4th byte
			_data[position >>> 2] |= (value << 24);
		}
	}

	public int get(final int x, final int y, final int z)
	{
		final int i = (_dz * z + y * _dim_x + x);
		switch (i & 3) {
		case 0:
			return (_data[i >>> 2] & 0xff);
		case 1:
			return ((_data[i >>> 2] & 0xff00) >>> 8);
		case 2:
			return ((_data[i >>> 2] & 0xff0000) >>> 16);
		default:
			return ((_data[i >>> 2] & ~0xffffff) >>> 24);
		}
	}

	public void add(int position, int value)
	{
		// Sums wrap modulo 256: 250 + 10 stores 4.
		final int result = get(position) + value;
		set(position, result & 0xff);
	}

	public void add(int x, int y, int z, int value)
	{
		//TODO: implement in faster way
		final int result = get(x, y, z) + value;
		set(x, y, z, result & 0xff);
	}

	public void set(final int x, final int y, final int z, final int value)
	{
		final int i = (_dz * z + y * _dim_x + x);
		switch (i & 3) {
		case 0:
			_data[i >>> 2] &= ~0xff; // clear 1st byte
			_data[i >>> 2] |= value;
			break;
		case 1:
			_data[i >>> 2] &= ~0xff00; // clear 2nd byte
			_data[i >>> 2] |= (value << 8);
			break;
		case 2:
			_data[i >>> 2] &= ~0xff0000; // clear 3rd byte
			_data[i >>> 2] |= (value << 16);
			break;
		default:
			_data[i >>> 2] &= 0xffffff; // clear 4th byte
			_data[i >>> 2] |= (value << 24);
		}
	}
}
