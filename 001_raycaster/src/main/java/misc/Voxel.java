package misc;

/**
 * Integer position of a voxel in the volume. Two voxels are equal when their coordinates are.
 */
public class Voxel {

	public int _x, _y, _z;

	public Voxel() {
	}

	public Voxel(int x, int y, int z) {
		set(x, y, z);
	}

	public Voxel(Voxel v) {
		set(v._x, v._y, v._z);
	}

	public void set(int x, int y, int z) {
		_x = x;
		_y = y;
		_z = z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Voxel))
			return false;
		Voxel v = (Voxel) o;
		return v._x == _x && v._y == _y && v._z == _z;
	}

	@Override
	public int hashCode() {
		return (_x * 31 + _y) * 31 + _z;
	}

	@Override
	public String toString() {
		return "(" + _x + ", " + _y + ", " + _z + ")";
	}
}
