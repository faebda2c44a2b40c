/*
 * Visits the up to 26 neighbours of a centre voxel that lie within inclusive bounds, one per call,
 * writing each into a caller's Voxel. init sets the centre and resets the step counter, which next
 * and next_unsafe both advance, so init is needed before each new centre and the two methods
 * should not be mixed on one centre. next_unsafe yields only the six face neighbours and checks no
 * bounds.
 */
package misc.grid;

import misc.Voxel;

/**
 * 26-neighborhood iterator. If position is guided to be outside the grid, no
 * bounds check is performed
 * 
 */
public final class N26Iterator
{
	/**
	 * Position in the neighbour sequence; next resumes from here on each call.
	 */
	private int _step;
	private int _x, _y, _z;
	private final int _min_x;
	private final int _max_x;
	private int _min_y;
	private final int _max_y;
	private int _min_z;
	private final int _max_z;

	/**
	 * Bounds will be inferred from grid size
	 * @param g3
	 */
	public N26Iterator(RegularGrid3 g3)
	{
		// Bounds are inclusive: a grid with dim_x 32 allows x from 0 to 31.
		_min_x = _min_y = _min_z = 0;
		_max_x = g3.get_dim_x() - 1;
		_max_y = g3.get_dim_y() - 1;
		_max_z = g3.get_dim_z() - 1;
	}

	/**
	 * Bounds will be user defined, where min is 0 and max grid_size-1.
	 * @param min_x
	 * @param min_y
	 * @param min_z
	 * @param max_x
	 * @param max_y
	 * @param max_z
	 */
	public N26Iterator(int min_x, int min_y, int min_z, int max_x, int max_y,
						int max_z)
	{
		_min_x = min_x;
		_min_y = min_y;
		_min_z = min_z;
		// Max arguments are exclusive, so they are stored minus one as inclusive limits.
		_max_x = max_x - 1;
		_max_y = max_y - 1;
		_max_z = max_z - 1;
	}

	public void init(final int x, final int y, final int z)
	{
		_x = x;
		_y = y;
		_z = z;
		_step = 0;
	}

	public void init(final Voxel pos)
	{
		_x = pos._x;
		_y = pos._y;
		_z = pos._z;
		_step = 0;
	}

	/**
	 * Get next voxel and store it in 'v'. If all the entries have already been iterated,
	 * false is returned and coordinates in 'v' should be ignored.
	 * 
	 * @param v
	 * @return
	 */
	public boolean next(final Voxel v)
	{
		// cases intentionally fall through to the next candidate neighbour
		do {
			// Steps 0-8 cover the x-1 layer, 9-17 the x+1 layer and 18-25 the centre layer; a step
			// whose neighbour is out of bounds falls through to the next. At (0,0,0), step 0 fails
			// and jumps to 9, which returns (1,0,0); the next call resumes at step 10, and seven
			// neighbours come out in all.
			switch (_step) {
			case 0:
				++_step;
				if (_x > _min_x) {
					v.set(_x - 1, _y, _z);
					return true;
				}
				// With x at its minimum the whole x-1 layer is out of bounds, so its remaining
				// eight steps are skipped; break returns to the loop with step 9.
				_step = 9;
				break;
			case 1:
				++_step;
				if (_y > _min_y) {
					v.set(_x - 1, _y - 1, _z);
					return true;
				}
			case 2:
				++_step;
				if (_y < _max_y) {
					v.set(_x - 1, _y + 1, _z);
					return true;
				}
			case 3:
				++_step;
				if (_z > _min_z) {
					v.set(_x - 1, _y, _z - 1);
					return true;
				}
			case 4:
				++_step;
				if (_z < _max_z) {
					v.set(_x - 1, _y, _z + 1);
					return true;
				}
			case 5:
				++_step;
				if (_y > _min_y && _z > _min_z) {
					v.set(_x - 1, _y - 1, _z - 1);
					return true;
				}
			case 6:
				++_step;
				if (_y > _min_y && _z < _max_z) {
					v.set(_x - 1, _y - 1, _z + 1);
					return true;
				}
			case 7:
				++_step;
				if (_y < _max_y && _z > _min_z) {
					v.set(_x - 1, _y + 1, _z - 1);
					return true;
				}
			case 8:
				++_step;
				if (_y < _max_y && _z < _max_z) {
					v.set(_x - 1, _y + 1, _z + 1);
					return true;
				}
			case 9:
				++_step;
				if (_x < _max_x) {
					v.set(_x + 1, _y, _z);
					return true;
				}

				// Likewise for x at its maximum: skip straight to the centre layer.
				_step = 18;
				break;
			case 10:
				++_step;
				if (_y > _min_y) {
					v.set(_x + 1, _y - 1, _z);
					return true;
				}
			case 11:
				++_step;
				if (_y < _max_y) {
					v.set(_x + 1, _y + 1, _z);
					return true;
				}
			case 12:
				++_step;
				if (_z > _min_z) {
					v.set(_x + 1, _y, _z - 1);
					return true;
				}
			case 13:
				++_step;
				if (_z < _max_z) {
					v.set(_x + 1, _y, _z + 1);
					return true;
				}
			case 14:
				++_step;
				if (_y > _min_y && _z > _min_z) {
					v.set(_x + 1, _y - 1, _z - 1);
					return true;
				}
			case 15:
				++_step;
				if (_y > _min_y && _z < _max_z) {
					v.set(_x + 1, _y - 1, _z + 1);
					return true;
				}
			case 16:
				++_step;
				if (_y < _max_y && _z > _min_z) {
					v.set(_x + 1, _y + 1, _z - 1);
					return true;
				}
			case 17:
				++_step;
				if (_y < _max_y && _z < _max_z) {
					v.set(_x + 1, _y + 1, _z + 1);
					return true;
				}
			case 18:
				++_step;
				if (_y < _max_y) {
					v.set(_x, _y + 1, _z);
					return true;
				}
			case 19:
				++_step;
				if (_y > _min_y) {
					v.set(_x, _y - 1, _z);
					return true;
				}
			case 20:
				++_step;
				if (_z < _max_z) {
					v.set(_x, _y, _z + 1);
					return true;
				}
			case 21:
				++_step;
				if (_z > _min_z) {
					v.set(_x, _y, _z - 1);
					return true;
				}
			case 22:
				++_step;
				if (_y < _max_y && _z < _max_z) {
					v.set(_x, _y + 1, _z + 1);
					return true;
				}
			case 23:
				++_step;
				if (_y < _max_y && _z > _min_z) {
					v.set(_x, _y + 1, _z - 1);
					return true;
				}
			case 24:
				++_step;
				if (_y > _min_y && _z < _max_z) {
					v.set(_x, _y - 1, _z + 1);
					return true;
				}
			case 25:
				++_step;
				if (_y > _min_y && _z > _min_z) {
					v.set(_x, _y - 1, _z - 1);
					return true;
				}
			// Reached once all 26 steps are used, so further calls keep returning false until
			// init.
			default:
				return false;

			}
		} while (_step != 25);
		return false;
	}

	public boolean next_unsafe(final Voxel v)
	{
		// Pre-increment makes the first call after init step 1, so the face neighbours come out in
		// the order -x, -y, -z, +x, +y, +z.
		switch (++_step) {
		case 1:
			v.set(_x - 1, _y, _z);
			return true;
		case 2:
			v.set(_x, _y - 1, _z);
			return true;
		case 3:
			v.set(_x, _y, _z - 1);
			return true;
		case 4:
			v.set(_x + 1, _y, _z);
			return true;
		case 5:
			v.set(_x, _y + 1, _z);
			return true;
		case 6:
			v.set(_x, _y, _z + 1);
			return true;
		}
		return false;
	}
}
