package misc;

/**
 * Maps voxel values to ARGB colours for the 2D display; the table is indexed with raw voxel
 * values.
 */
public class VoxelColorTable {

	/**
	 * GREY: grey ramp over the window; PSEUDO_COLOR: blue over green to red over the window.
	 * The grey value is also the alpha in both.
	 */
	public static enum VoxelColorMode { GREY, PSEUDO_COLOR }

	public final int[] _colors;

	public VoxelColorTable(int size) {
		_colors = new int[size];
		init_roi_func(0, size - 1, VoxelColorMode.GREY);
	}

	/**
	 * Values below min are transparent black, values above max opaque white, the window between
	 * is mapped by the mode.
	 */
	public void init_roi_func(int min, int max, VoxelColorMode mode) {
		double factor = 255.0 / (max - min);
		for (int i = 0; i < _colors.length; i++) {
			if (i < min)
				_colors[i] = 0;
			else if (i > max)
				_colors[i] = 0xFFFFFFFF;
			else {
				int val = (int) ((i - min) * factor);
				if (mode == VoxelColorMode.GREY)
					_colors[i] = val << 24 | val << 16 | val << 8 | val;
				else {
					// hue from blue (240 degrees) at min to red (0) at max
					int rgb = java.awt.Color.HSBtoRGB((255 - val) * (2f / 3f) / 255f, 1f, 1f);
					_colors[i] = val << 24 | (rgb & 0xFFFFFF);
				}
			}
		}
	}
}
