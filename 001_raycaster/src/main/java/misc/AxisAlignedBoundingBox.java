/*
 * Holds an integer axis-aligned box as min and max corner arrays and notifies observers with an
 * M_BB_CHANGED message whenever set_box alters any coordinate. Each per-axis setter calls set_box
 * with the other five values unchanged, so it notifies in the same way, and is_inside tests a
 * voxel against the box.
 */
package misc;

import main.Message;

import misc.messages.YObservable;

public final class AxisAlignedBoundingBox extends YObservable {
	public static int M_BB_CHANGED = Message.register_message("BB CHANGED");

	private final int[] _bb_min = new int[3];
	private final int[] _bb_max = new int[3];
	
	/**
	 * Leaves both corners at 0, which is a box holding only voxel (0,0,0).
	 */
	public AxisAlignedBoundingBox() {}

	public AxisAlignedBoundingBox(int min_x, int min_y, int min_z,
			int max_x, int max_y, int max_z) {
		_bb_min[0] = min_x;
		_bb_min[1] = min_y;
		_bb_min[2] = min_z;
		_bb_max[0] = max_x;
		_bb_max[1] = max_y;
		_bb_max[2] = max_z;
	}
	
	public void set_box(int min_x, int min_y, int min_z,
			int max_x, int max_y, int max_z) {
		// Observers are notified only on a real change; setting the same six values again sends
		// nothing.
		if(min_x != _bb_min[0] || min_y != _bb_min[1] || min_z != _bb_min[2] ||
		   max_x != _bb_max[0] || max_y != _bb_max[1] || max_z != _bb_max[2]) {
		_bb_min[0] = min_x;
		_bb_min[1] = min_y;
		_bb_min[2] = min_z;
		_bb_max[0] = max_x;
		_bb_max[1] = max_y;
		_bb_max[2] = max_z;
		setChanged();
		notifyObservers(new Message(M_BB_CHANGED, null));
		}
	}
		
	/**
	 * Both array getters return the live arrays, so writing into them changes the box without any
	 * notification.
	 */
	public int[] get_min() { return _bb_min; };
	public int[] get_max() { return _bb_max; };
	public int get_min_x() { return _bb_min[0]; };
	public int get_min_y() { return _bb_min[1]; };
	public int get_min_z() { return _bb_min[2]; };
	public int get_max_x() { return _bb_max[0]; };
	public int get_max_y() { return _bb_max[1]; };
	public int get_max_z() { return _bb_max[2]; };
	
	public void set_min_x(int val) { set_box(val, _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1], _bb_max[2]); }
	public void set_min_y(int val) { set_box(_bb_min[0], val, _bb_min[2], _bb_max[0], _bb_max[1], _bb_max[2]); }
	public void set_min_z(int val) { set_box(_bb_min[0], _bb_min[1], val, _bb_max[0], _bb_max[1], _bb_max[2]); }
	public void set_max_x(int val) { set_box(_bb_min[0], _bb_min[1], _bb_min[2], val, _bb_max[1], _bb_max[2]); }
	public void set_max_y(int val) { set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], val, _bb_max[2]); }
	public void set_max_z(int val) { set_box(_bb_min[0], _bb_min[1], _bb_min[2], _bb_max[0], _bb_max[1], val); }

	public boolean is_inside(Voxel v) {
		// Bounds are inclusive at both ends. If a min exceeds its max, no voxel is inside, since
		// nothing checks min <= max.
		if(v._x >= _bb_min[0] && v._x <= _bb_max[0] &&
		   v._y >= _bb_min[1] && v._y <= _bb_max[1] &&
		   v._z >= _bb_min[2] && v._z <= _bb_max[2]) 
			return true;
		return false;
	}
}
