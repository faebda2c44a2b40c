package misc;

import java.util.ArrayDeque;

/**
 * FIFO of voxel coordinates, kept in int buckets of a fixed size, so a flood fill needs no object
 * per voxel.
 */
public class VoxelQueue {

	private final int _bucket_size;
	private final ArrayDeque<int[]> _buckets = new ArrayDeque<int[]>();
	// next entry to fetch in the first bucket, next free entry in the last one
	private int _head = 0;
	private int _tail;
	private int _size = 0;

	public VoxelQueue(int bucket_size) {
		_bucket_size = bucket_size;
		_tail = bucket_size;
	}

	public void store(Voxel v) {
		store(v._x, v._y, v._z);
	}

	public void store(int x, int y, int z) {
		if (_tail == _bucket_size) {
			_buckets.addLast(new int[3 * _bucket_size]);
			_tail = 0;
		}
		int[] b = _buckets.getLast();
		b[3 * _tail] = x;
		b[3 * _tail + 1] = y;
		b[3 * _tail + 2] = z;
		_tail++;
		_size++;
	}

	/**
	 * Removes the oldest entry and writes it into v. Returns false, leaving v as it is, when the
	 * queue is empty.
	 */
	public boolean fetch(Voxel v) {
		if (_size == 0)
			return false;
		int[] b = _buckets.getFirst();
		v.set(b[3 * _head], b[3 * _head + 1], b[3 * _head + 2]);
		_head++;
		_size--;
		if (_size == 0) {
			_buckets.clear();
			_head = 0;
			_tail = _bucket_size;
		} else if (_head == _bucket_size) {
			_buckets.removeFirst();
			_head = 0;
		}
		return true;
	}

	public int size() {
		return _size;
	}
}
