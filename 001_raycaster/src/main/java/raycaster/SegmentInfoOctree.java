package raycaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import misc.Interpolation;
import misc.grid.BitCube;

import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Tells whether a segment shows a voxel: whether any segment entry of the settings (entry 0, "All
 * Voxels", is left out) holds the voxel and has a transfer function whose opacity at the voxel's
 * intensity is above zero. For each intensity it keeps the segments that are visible there, and
 * tests the voxel in their bit cubes.
 */
public final class SegmentInfoOctree {
	private final int _dim_x, _dim_y, _dim_z, _max_intensity_value;
	// for each intensity the bit cubes of the segments whose opacity is above zero there
	private final BitCube[][] _visible_segments;

	public SegmentInfoOctree(int dim_x, int dim_y, int dim_z, int max_intensity_value, SegmentSettings settings) {
		_dim_x = dim_x;
		_dim_y = dim_y;
		_dim_z = dim_z;
		_max_intensity_value = max_intensity_value;
		List<List<BitCube>> visible = new ArrayList<List<BitCube>>();
		for (int i = 0; i <= max_intensity_value; i++)
			visible.add(new ArrayList<BitCube>());
		Iterator<SegmentSetting> it = settings.iterator();
		if (it.hasNext())
			it.next();
		while (it.hasNext()) {
			SegmentSetting setting = it.next();
			boolean[] opaque = opacity_above_zero(setting.get_transfer_function(), max_intensity_value);
			for (int i = 0; i <= max_intensity_value; i++)
				if (opaque[i])
					visible.get(i).add(setting.segment().get_bc());
		}
		_visible_segments = new BitCube[max_intensity_value + 1][];
		for (int i = 0; i <= max_intensity_value; i++)
			_visible_segments[i] = visible.get(i).toArray(new BitCube[0]);
	}

	/**
	 * Linear between consecutive control points, both ends included; a single point sets only
	 * its own intensity; 0 outside the points.
	 */
	private static boolean[] opacity_above_zero(TransferFunctionSetting tf, int max) {
		boolean[] opaque = new boolean[max + 1];
		ControlPoint prev = null;
		for (ControlPoint cp : tf) {
			if (prev == null) {
				if (cp.get_intensity() >= 0 && cp.get_intensity() <= max)
					opaque[cp.get_intensity()] = cp.get_opacity() > 0;
			} else
				for (int i = Math.max(prev.get_intensity(), 0); i <= Math.min(cp.get_intensity(), max); i++)
					opaque[i] = (cp.get_intensity() == prev.get_intensity() ? cp.get_opacity() : Interpolation.linear(i,
							prev.get_intensity(), cp.get_intensity(), prev.get_opacity(), cp.get_opacity())) > 0;
			prev = cp;
		}
		return opaque;
	}

	public boolean opacity_is_greater_than_zero_at(int x, int y, int z, int intensity) {
		if (x < 0 || y < 0 || z < 0 || x >= _dim_x || y >= _dim_y || z >= _dim_z || intensity < 0
				|| intensity > _max_intensity_value)
			return false;
		for (BitCube bc : _visible_segments[intensity])
			if (bc.getXYZ(x, y, z))
				return true;
		return false;
	}
}
