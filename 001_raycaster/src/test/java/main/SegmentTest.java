/*
 * Tests that a segment written with save_seg loads back with the same name, colour, size and
 * voxels. Also checks that the image stack refuses a duplicate segment name, that renaming and
 * deleting update lookup by name, and that translate clips a moved voxel to the cube border.
 */
package main;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import misc.grid.BitCube;

import org.junit.Assert;
import org.junit.Test;

public class SegmentTest {

	@Test
	public void saved_segment_loads_back() throws Exception {
		Segment seg = new Segment("liver", 40, 3, 2);
		seg.set_color(0x123456);
		seg.get_bc().setXYZ(35, 2, 1, true);
		seg.get_bc().setXYZ(0, 0, 0, true);
		File f = new File(Files.createTempDirectory("seg").toFile(), "liver.seg");
		seg.save_seg(f);

		Segment loaded = new Segment("loading", 1, 1, 1);
		loaded.load_seg(f);
		Assert.assertEquals("liver", loaded.get_name());
		Assert.assertEquals(0x123456, loaded.get_color());
		BitCube bc = loaded.get_bc();
		Assert.assertEquals(40, bc.get_dim_x());
		Assert.assertEquals(2, bc.count_voxels());
		Assert.assertTrue(bc.getXYZ(35, 2, 1) && bc.getXYZ(0, 0, 0));
		// The bounding box maximum along x is the largest set x, which is 35 and not the cube
		// width of 40.
		Assert.assertEquals(35, bc._bb_max[0]);

		// a file that is no segment gives an empty cube, so the caller's size check refuses it
		File text = new File(f.getParentFile(), "notes.seg");
		try (FileWriter fw = new FileWriter(text)) {
			fw.write("no segment");
		}
		loaded.load_seg(text);
		Assert.assertEquals(0, loaded.get_bc().get_dim_x());
	}

	@Test
	public void stack_keeps_segments_by_name() {
		ImageStack is = MasterControl.get_is();
		Segment seg = is.create_segment("a", 0xFF0000);
		// The name is already taken, so create_segment gives null.
		Assert.assertNull(is.create_segment("a", 0x00FF00));
		seg.set_name("b");
		Assert.assertSame(seg, is.get_segment("b"));
		Assert.assertNull(is.get_segment("a"));
		is.delete_segment(seg);
		Assert.assertNull(is.get_segment("b"));
	}

	@Test
	public void translate_stops_at_the_border() {
		Segment seg = new Segment("moved", 10, 10, 10);
		seg.get_bc().setXYZ(7, 5, 5, true);
		// The voxel at (7, 5, 5) moves to x = 12, which is clipped to the last index 9, and to y =
		// 3; one voxel remains.
		seg.translate(5, -2, 0);
		Assert.assertTrue(seg.get_bc().getXYZ(9, 3, 5));
		Assert.assertEquals(1, seg.get_bc().count_voxels());
	}
}
