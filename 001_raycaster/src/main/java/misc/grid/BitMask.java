package misc.grid;

/**
 * Two-dimensional bit mask, row by row; used as paint brush. Non-positive sizes give an empty
 * mask.
 */
public final class BitMask {

	private final int _dim_x, _dim_y;
	private final boolean[] _bits;

	public BitMask(int dim_x, int dim_y) {
		_dim_x = Math.max(dim_x, 0);
		_dim_y = Math.max(dim_y, 0);
		_bits = new boolean[_dim_x * _dim_y];
	}

	public int get_dim_x() { return _dim_x; }

	public int get_dim_y() { return _dim_y; }

	public boolean getXY(int x, int y) {
		return _bits[y * _dim_x + x];
	}

	public void setXY(int x, int y, boolean value) {
		_bits[y * _dim_x + x] = value;
	}
}
