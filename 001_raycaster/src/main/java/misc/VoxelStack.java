package misc;

import java.util.ArrayList;

/**
 * LIFO of voxel coordinates, kept in int buckets of a fixed size.
 */
public class VoxelStack {

	private final int _bucket_size;
	private final ArrayList<int[]> _buckets = new ArrayList<int[]>();
	private int _size = 0;

	public VoxelStack(int bucket_size) {
		_bucket_size = bucket_size;
	}

	public void store(Voxel v) {
		store(v._x, v._y, v._z);
	}

	public void store(int x, int y, int z) {
		int bucket = _size / _bucket_size;
		int i = 3 * (_size % _bucket_size);
		if (bucket == _buckets.size())
			_buckets.add(new int[3 * _bucket_size]);
		int[] b = _buckets.get(bucket);
		b[i] = x;
		b[i + 1] = y;
		b[i + 2] = z;
		_size++;
	}

	/**
	 * Removes the newest entry and writes it into v. Returns false, leaving v as it is, when the
	 * stack is empty.
	 */
	public boolean fetch(Voxel v) {
		if (_size == 0)
			return false;
		_size--;
		int[] b = _buckets.get(_size / _bucket_size);
		int i = 3 * (_size % _bucket_size);
		v.set(b[i], b[i + 1], b[i + 2]);
		return true;
	}

	public int size() {
		return _size;
	}
}
