package main;

/**
 * Tells the observers of a segment what changed: a box {min_x, min_y, min_z, max_x, max_y,
 * max_z} (BOUNDED_CHANGE), or the whole segment mirrored along an axis.
 */
public class SegChangeInfo {

	public static final int BOUNDED_CHANGE = 1;
	public static final int MIRROR_X = 2;
	public static final int MIRROR_Y = 3;
	public static final int MIRROR_Z = 4;

	public final int _type;
	public final int[] _bb;

	public SegChangeInfo(int type, int[] bb) {
		_type = type;
		_bb = bb;
	}
}
