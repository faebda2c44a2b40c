package misc.grid;

import misc.Voxel;

/**
 * 6-neighborhood (face neighbours) iterator with the bounds conventions of N26Iterator.
 */
public final class N6Iterator
{
	private int _step;
	private int _x, _y, _z;
	private final int _min_x, _min_y, _min_z;
	private final int _max_x, _max_y, _max_z;

	/**
	 * Bounds will be inferred from grid size
	 */
	public N6Iterator(RegularGrid3 g3)
	{
		_min_x = _min_y = _min_z = 0;
		_max_x = g3.get_dim_x() - 1;
		_max_y = g3.get_dim_y() - 1;
		_max_z = g3.get_dim_z() - 1;
	}

	/**
	 * Upper bounds given here are exclusive and stored inclusive, as in N26Iterator.
	 */
	public N6Iterator(int min_x, int min_y, int min_z, int max_x, int max_y,
						int max_z)
	{
		_min_x = min_x;
		_min_y = min_y;
		_min_z = min_z;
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
		init(pos._x, pos._y, pos._z);
	}

	/**
	 * Stores the next neighbour inside the bounds in 'v'. Returns false when all are done.
	 */
	public boolean next(final Voxel v)
	{
		while (_step < 6) {
			switch (_step++) {
			case 0:
				if (_x > _min_x) { v.set(_x - 1, _y, _z); return true; }
				break;
			case 1:
				if (_x < _max_x) { v.set(_x + 1, _y, _z); return true; }
				break;
			case 2:
				if (_y > _min_y) { v.set(_x, _y - 1, _z); return true; }
				break;
			case 3:
				if (_y < _max_y) { v.set(_x, _y + 1, _z); return true; }
				break;
			case 4:
				if (_z > _min_z) { v.set(_x, _y, _z - 1); return true; }
				break;
			case 5:
				if (_z < _max_z) { v.set(_x, _y, _z + 1); return true; }
				break;
			}
		}
		return false;
	}
}
