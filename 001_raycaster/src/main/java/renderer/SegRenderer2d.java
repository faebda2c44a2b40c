package renderer;

import java.awt.Image;
import java.util.Arrays;

import main.Message;
import main.Segment;

import misc.grid.BitCube;
import misc.messages.YObservable;

/**
 * Draws the voxels of one segment in the slice, semi-transparent in the segment's colour.
 */
public class SegRenderer2d extends Renderer2d {

	private static final int ALPHA = 0x80000000;

	private final Segment _seg;

	public SegRenderer2d(Segment seg) {
		super();
		_seg = seg;
		seg.addObserver(this, "SegRenderer2d()");
	}

	/**
	 * Axes as in BGImageRenderer2d: mode 0 (x, y) at z = idx, mode 1 (y, z) at x = idx, mode 2
	 * (x, z) at y = idx.
	 */
	@Override
	public Image render_image(int mode, int idx) {
		Arrays.fill(_pixels[mode], 0);
		BitCube bc = _seg.get_bc();
		int[] dim = { bc.get_dim_x(), bc.get_dim_y(), bc.get_dim_z() };
		int[] lo = new int[3], hi = new int[3];
		for (int i = 0; i < 3; i++) {
			lo[i] = Math.max(bc._bb_min[i], 0);
			hi[i] = Math.min(bc._bb_max[i], dim[i] - 1);
		}
		// only the slice idx along the cut axis
		int cut = mode == 0 ? 2 : mode == 1 ? 0 : 1;
		if (idx < lo[cut] || idx > hi[cut])
			return _bimg[mode];
		lo[cut] = hi[cut] = idx;
		int color = _seg.get_color() & 0xFFFFFF | ALPHA;
		int w = _w[mode];
		for (int z = lo[2]; z <= hi[2]; z++)
			for (int y = lo[1]; y <= hi[1]; y++)
				for (int x = lo[0]; x <= hi[0]; x++)
					if (bc.getXYZ(x, y, z))
						_pixels[mode][mode == 0 ? y * w + x : mode == 1 ? z * w + y : z * w + x] = color;
		return _bimg[mode];
	}

	@Override
	public void update(YObservable o, Message m) {
		super.update(o, m);
		if (o == _seg) {
			setChanged();
			notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
		}
	}
}
