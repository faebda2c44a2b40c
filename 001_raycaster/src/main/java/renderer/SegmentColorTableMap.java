package renderer;

import java.util.ArrayList;
import java.util.List;

import main.Segment;

import misc.MutableColor;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;

import raycaster.gui.SegmentService;

/**
 * Class to map a (x,y,z) position in a 3D volume to the right color. For each position the first Segment containing it whose color
 * has an alpha>0 supplies the color.
 */
public class SegmentColorTableMap {

	private final List<BitCube> _bit_cube_list = new ArrayList<>();
	private final List<int[]> _color_table_list = new ArrayList<>();
	private final RegularGrid3i _voxel_cube;
	private final int[] _global_color_table;
	/**
	 * Scratch color reused by every color_at call, so calls on one instance must not overlap.
	 */
	private final MutableColor temp_color = new MutableColor();

	public SegmentColorTableMap(RegularGrid3i voxel_cube, int[] global_color_table) {
		_voxel_cube = voxel_cube;
		_global_color_table = global_color_table;
	}

	/**
	 * Add a segment to this map. If a segment was already added to this map or the segment color table is null an IllegalArgumentException will be thrown.
	 * The segment containing all voxels is not added.
	 * 
	 * @param segment The segment to be added
	 * @param segment_color_table A color table especially fitting to the segment 
	 */
	public void add_segment(Segment segment, int[] segment_color_table) {
		// Duplicates are detected by the segment's bit cube, and both checks run before the
		// all-voxels test, so a null table throws even for that segment.
		if (_bit_cube_list.contains(segment.get_bc())) { throw new IllegalArgumentException("Color table map already contains " + segment); }
		if (segment_color_table == null) { throw new IllegalArgumentException("color_table may not be null"); }

		// Skipping it lets positions covered by no other segment fall through to the global color
		// table.
		if (segment == SegmentService.ALL_VOXELS_SEGMENT) { return; }

		_bit_cube_list.add(segment.get_bc());
		_color_table_list.add(segment_color_table);
	}

	/**
	 * Get the color at a set position (x,y,z). If no segment supplies a visible color for the position, the color from the global color table is returned.
	 * 
	 * @param x X-Position of the queried color
	 * @param y Y-Position of the queried color
	 * @param z Z-Position of the queried color
	 * @return The RGBA color int value of the queried position
	 */
	public int color_at(int x, int y, int z) {
		// the voxel intensity is the index into the color tables
		int intensity = _voxel_cube.get(x, y, z);
		// Segments are tried in the order they were added; an entry with alpha 0 defers to later
		// segments and finally to the global table.
		for (int i = 0; i < _bit_cube_list.size(); i++)
			if (_bit_cube_list.get(i).getXYZ(x, y, z)) {
				// The intensity indexes the segment table directly, so each table must cover every
				// intensity the volume holds.
				temp_color.setRGB(_color_table_list.get(i)[intensity]);
				if (temp_color.getAlpha() > 0) { return temp_color.getRGB(); }
			}

		/*
		 * for this position there was no responsible segment found, so take the
		 * global color table and return it
		 */
		return _global_color_table[intensity];
	}
}
