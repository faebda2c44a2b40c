/*
 * Exercises each generator tab of the segmentation tool through its buttons and options on one
 * shared synthetic volume, reading the results from the temporary segment that the generators
 * write into. A class-level setup starts the program, imports the volume once and keeps that
 * segment. Helpers find tabs and components through Program and run clicks through Program.run.
 * Options are shared program-wide, so each test that switches Auto Update, spacing or the bounding
 * box turns it back before it ends.
 */
package main.seggen;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import gui.JTFSliderInt;
import gui.SegSelector;

import main.ImageStack;
import main.ImageStackTest;
import main.MasterControl;
import main.Message;
import main.Program;
import main.Segment;
import main.seggen.atlas.Atlas;
import main.tools.ToolSegGen;
import main.view2d.Viewport2d;

import misc.Voxel;
import misc.grid.BitCube;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import settings.Settings;

/**
 * The generators of the segmentation tab, driven through the program's own panels on a volume of
 * value 20 holding a block A (200, x and y 4..11, z 2..7), beside it a block B (150, x 12..15),
 * and two single voxels of 200: C inside the volume and D on its border.
 */
public class SegGenTest {

	/**
	 * A is 8 * 8 * 6 = 384 voxels (x and y 4..11, z 2..7); B is 4 * 8 * 6 = 192 voxels (x 12..15,
	 * same y and z).
	 */
	static final int A = 8 * 8 * 6, B = 4 * 8 * 6;
	static ImageStack _is;
	static Segment _tmp;

	@BeforeClass
	public static void load() throws Exception {
		Program.start();
		// Indexed [z][y][x]: 10 slices of 20 by 20. Outside y 4..11 or z 2..7, or below x 4, the
		// value is 20; then x below 12 gives 200, x below 16 gives 150, and the rest is 20 again.
		int[][][] v = new int[10][20][20];
		for (int z = 0; z < 10; z++)
			for (int y = 0; y < 20; y++)
				for (int x = 0; x < 20; x++)
					v[z][y][x] = y < 4 || y > 11 || z < 2 || z > 7 || x < 4 ? 20 : x < 12 ? 200 : x < 16 ? 150 : 20;
		// C is (x 17, y 17, z 5), inside the volume; D is (x 0, y 10, z 5), on the x = 0 border.
		v[5][17][17] = v[5][10][0] = 200;
		_is = ImageStackTest.import_volume(20, 20, 10, false, 0, v);
		// Every count in these tests reads this segment.
		_tmp = _is.get_segment(ToolSegGen.TMP_SEG_NAME);
	}

	static Container tab(String title) {
		return Program.tab(MasterControl.get_window(), title);
	}

	static <T extends Component> List<T> all(Container c, Class<T> type, String text, List<T> found) {
		return Program.all(c, type, text, found);
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		return Program.find(c, type, text);
	}

	static AbstractButton button(String tab, String text) {
		return find(tab(tab), AbstractButton.class, text);
	}

	static void run(Runnable job) throws Exception {
		Program.run(job, "main.seggen");
	}

	/**
	 * Wraps doClick in a job for Program.run, so the click goes through the same path as the other
	 * jobs of this package.
	 */
	static void click(final AbstractButton b) throws Exception {
		run(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Bounds are inclusive and the old selection is cleared first, so select_box(1, 1, 1, 2, 2, 2)
	 * leaves exactly 8 voxels; new_data(true) announces the change.
	 */
	static void select_box(int x0, int y0, int z0, int x1, int y1, int z1) {
		BitCube bc = _tmp.get_bc();
		bc.clear();
		for (int z = z0; z <= z1; z++)
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					bc.setXYZ(x, y, z, true);
		_tmp.new_data(true);
	}

	static int count() {
		return _tmp.get_bc().count_voxels();
	}

	static void range(int min, int max) throws Exception {
		// Auto Update is switched off first so that only the Generate click produces the
		// selection; the range test shows that with it on, a changed option selects again by
		// itself.
		Settings.set_class_bool_option(SegGenRange.class, SegGenRange.OPT_AUTO_UPDATE, false);
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MIN, min);
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MAX, max);
		click(button("Range", "Generate"));
	}

	@Test
	public void range_selects_the_values_between_min_and_max() throws Exception {
		// 180..255 holds A, C and D (all 200), so A + 2; 100..180 holds only B (150); the
		// background of 20 is outside both.
		range(180, 255);
		Assert.assertEquals(A + 2, count());
		range(100, 180);
		Assert.assertEquals(B, count());

		// with Auto Update a new maximum selects again, on a thread of its own
		final Thread[] seen = new Thread[1];
		YObserver o = new YObserver() {
			public void update(YObservable sender, Message m) {
				if (m._type == Segment.M_SEG_CHANGED)
					seen[0] = Thread.currentThread();
			}
		};
		_tmp.addObserver(o, "SegGenTest");
		Settings.set_class_bool_option(SegGenRange.class, SegGenRange.OPT_AUTO_UPDATE, true);
		try {
			run(new Runnable() {
				public void run() {
					Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MAX, 255);
				}
			});
		} finally {
			Settings.set_class_bool_option(SegGenRange.class, SegGenRange.OPT_AUTO_UPDATE, false);
			_tmp.deleteObserver(o);
		}
		// The minimum is still 100 from the previous call, so 100..255 now takes A, C, D and B
		// together.
		Assert.assertEquals(A + 2 + B, count());
		Assert.assertNotSame(Thread.currentThread(), seen[0]);
	}

	@Test
	public void a_new_histogram_keeps_the_selection() throws Exception {
		select_box(1, 1, 1, 2, 2, 2);
		// The histogram gets the end-of-3D-filter message; the 8-voxel box from select_box must
		// survive it.
		run(new Runnable() {
			public void run() {
				_is.get_vch().update(_is, new Message(ImageStack.M_FILTER3D_END, null));
			}
		});
		Assert.assertEquals(8, count());
	}

	@Test
	public void region_grows_from_the_seed_and_follows_the_variance() throws Exception {
		// The seed is a voxel of A, and variance 0.1 stays within A's value of 200.
		_is.set_seed(new Voxel(8, 8, 4));
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_AUTO_UPDATE, false);
		Settings.set_double_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_VARIANCE, 0.1);
		click(button("Region Grow", "Generate"));
		Assert.assertEquals(A, count());
		// with Use Spacing the x spacing of 0.5 widens the band in x to 0.3 * 128 / 0.5 = 77: B is
		// reached; without it the band is 38 wide
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_AUTO_UPDATE, true);
		run(new Runnable() {
			public void run() {
				Settings.set_double_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_VARIANCE, 0.3);
			}
		});
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_AUTO_UPDATE, false);
		// (12, 8, 2) is B's first column, directly against A's face at x 11.
		Assert.assertTrue(count() > A && _tmp.get_bc().getXYZ(12, 8, 2));
		// Use Spacing is off for this one Generate only and switched back on at once, since later
		// tests share the option.
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_USE_SPACING, false);
		click(button("Region Grow", "Generate"));
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_USE_SPACING, true);
		Assert.assertEquals(A, count());
	}

	@Test
	public void edge_selects_voxels_of_steep_gradients() throws Exception {
		// A tiny gradient length lets any change of value count as steep.
		Settings.set_double_option(SegGenEdge.class, SegGenEdge.OPT_GRADIENT_LENGTH, 0.01);
		button("Edge", "Generate").doClick();
		BitCube bc = _tmp.get_bc();
		// central differences: the face of A and the voxel before it
		Assert.assertTrue(bc.getXYZ(4, 8, 4) && bc.getXYZ(3, 8, 4) && bc.getXYZ(8, 3, 4));
		// (5, 8, 4) and (8, 8, 4) lie inside A and (2, 8, 4) two voxels before its face; their
		// neighbours all hold equal values, so they stay unselected.
		Assert.assertFalse(bc.getXYZ(5, 8, 4) || bc.getXYZ(8, 8, 4) || bc.getXYZ(2, 8, 4));
	}

	@Test
	public void brushes_paint_and_erase_in_the_2d_view() throws Exception {
		Viewport2d v2d = MasterControl.get_v2d();
		v2d.set_view_mode(Viewport2d.VIEWMODE_T);
		_tmp.get_bc().clear();
		button("Manual", "Choose Square Brush 2").doClick();
		v2d.set_action_mode(Viewport2d.MODE_DRAW);
		// Square brush 2 paints a 3 by 3 patch around (8, 8) on slice z 4: x and y 7..9, 9 voxels.
		v2d.seg_draw(8, 8, 4, false, false);
		Assert.assertEquals(9, count());
		Assert.assertTrue(_tmp.get_bc().getXYZ(7, 7, 4) && _tmp.get_bc().getXYZ(9, 9, 4));
		button("Manual", "Choose Circle Brush 3").doClick();
		v2d.set_action_mode(Viewport2d.MODE_ERASE);
		v2d.seg_draw(10, 8, 4, false, false);
		// Back to the plain click mode, so presses in later tests set seeds instead of erasing.
		v2d.set_action_mode(Viewport2d.MODE_XYZ);
		// the circle of diameter 5 leaves the column x = 7
		Assert.assertEquals(3, count());
	}

	@Test
	public void bounding_box_limits_the_generators() throws Exception {
		// Two seeds span x and y 5..9 and z 3..5; Use Seeds makes that the box, which lies inside
		// A: 5 * 5 * 3 = 75 voxels of 200.
		_is.set_seed(new Voxel(5, 5, 3));
		_is.add_or_remove_seed(new Voxel(9, 9, 5));
		button("Bounding Box", "Use Seeds").doClick();
		Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB, true);
		try {
			range(180, 255);
			Assert.assertEquals(5 * 5 * 3, count());
			// box size 4 in x around the first seed: x 3..7
			find(tab("Bounding Box"), JTFSliderInt.class, null).setValue(4);
			range(180, 255);
			// Of x 3..7 only 4..7 is in A, hence 4 columns.
			Assert.assertEquals(4 * 5 * 3, count());
			// Slice 5 in the transversal view: the box becomes the whole slice z = 5, which holds
			// A's 8 * 8 section plus C and D.
			_is.set_active_image(Viewport2d.VIEWMODE_T, 5);
			MasterControl.get_v2d().set_view_mode(Viewport2d.VIEWMODE_T);
			button("Bounding Box", "Use View2D Slice").doClick();
			range(180, 255);
			Assert.assertEquals(8 * 8 + 2, count());
		} finally {
			// The box is switched off even on failure, so later generators see the whole volume.
			Settings.set_class_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB, false);
		}
	}

	@Test
	public void active_contours_grow_from_the_seed_to_the_edges() throws Exception {
		// Both active-contour tabs start from an empty announced selection and the same seed. They
		// must reach points of A near its faces, (5, 8, 4) and (10, 8, 4), and must not pass into
		// the background at x 2, y 2 or z 9.
		for (String tab : new String[] { "edge stopping", "energy function" }) {
			_tmp.get_bc().clear();
			_tmp.new_data(true);
			_is.set_seed(new Voxel(8, 8, 4));
			click(button(tab, "Generate"));
			BitCube bc = _tmp.get_bc();
			Assert.assertTrue(tab, bc.getXYZ(5, 8, 4) && bc.getXYZ(10, 8, 4) && bc.getXYZ(8, 5, 4) && bc.getXYZ(8, 10, 6));
			Assert.assertFalse(tab, bc.getXYZ(2, 8, 4) || bc.getXYZ(8, 2, 4) || bc.getXYZ(8, 8, 9));
		}
	}

	@Test
	public void misc_operations_change_the_selection() throws Exception {
		select_box(4, 4, 2, 11, 11, 7);
		button("Misc", "Shrink").doClick();
		// Shrink peels one layer off A's 8 * 8 * 6: 6 * 6 * 4 = 144.
		Assert.assertEquals(6 * 6 * 4, count());
		button("Misc", "Grow").doClick();
		// Grow adds one layer on the six faces only, with no edges or corners: 2 * (36 + 24 + 24)
		// = 168 more, 312 in all.
		Assert.assertEquals(6 * 6 * 4 + 2 * (6 * 6 + 6 * 4 + 6 * 4), count());
		select_box(4, 4, 2, 11, 11, 7);
		button("Misc", "Invert").doClick();
		// Invert of A in 20 * 20 * 10 = 4000 voxels leaves 3616.
		Assert.assertEquals(20 * 20 * 10 - A, count());
		select_box(4, 4, 2, 5, 5, 3);
		button("Misc", "mirror x").doClick();
		// Mirroring in x over 20 columns maps x to 19 - x: 4 goes to 15 and 5 to 14.
		Assert.assertTrue(_tmp.get_bc().getXYZ(15, 4, 2) && _tmp.get_bc().getXYZ(14, 5, 3));
		Assert.assertFalse(_tmp.get_bc().getXYZ(4, 4, 2));
	}

	@Test
	public void connectivity_finds_counts_and_removes_parts() throws Exception {
		// The selection holds three parts: A, C and D.
		range(180, 255);
		Container misc = tab("Misc");
		click(find(misc, AbstractButton.class, "Calculate Connectivity"));
		click(find(misc, AbstractButton.class, "Calculate Border Contact"));
		File f = new File(Files.createTempDirectory("stats").toFile(), "parts.csv");
		Program.choose_file(find(misc, AbstractButton.class, "Export Statistics"), f);
		List<String> lines = Files.readAllLines(f.toPath());
		// A header line plus one line per part. Each volume is the count times 0.5 * 0.5 * 2 =
		// 0.5, so A gives 192.0 and the single voxels give 0.5.
		Assert.assertEquals(4, lines.size());
		// parts in z, y, x order of their first voxel: A, D, C; spacing 0.5 x 0.5 x 2
		Assert.assertEquals("1;" + A + ";" + (A * 0.5) + ";false;false", lines.get(1));
		Assert.assertEquals("2;1;0.5;true;false", lines.get(2));
		Assert.assertEquals("3;1;0.5;false;false", lines.get(3));

		// the "go" buttons: parts touching the volume's border, then parts below the size
		List<AbstractButton> go = all(misc, AbstractButton.class, "go", new ArrayList<AbstractButton>());
		// The test expects the third go button to drop D at (0, 10, 5), leaving A and C.
		click(go.get(2));
		Assert.assertEquals(A + 1, count());
		Assert.assertFalse(_tmp.get_bc().getXYZ(0, 10, 5));
		// The first go button then drops the single voxel C, leaving A alone.
		click(go.get(0));
		Assert.assertEquals(A, count());
	}

	@Test
	public void selection_moves_into_a_segment_and_out() throws Exception {
		Segment seg = _is.create_segment("moved", 0xFF0000);
		try {
			ToolSegGen tool = find(MasterControl.get_window(), ToolSegGen.class, null);
			// the last list: the one of region growing comes first
			List<SegSelector> lists = all(tool, SegSelector.class, null, new ArrayList<SegSelector>());
			SegSelector sel = lists.get(lists.size() - 1);
			// Steps through indices until the new segment is the selected one.
			for (int i = 0; sel.get_selected_segment() != seg; i++)
				sel.setSelectedIndex(i);
			select_box(1, 1, 1, 2, 2, 2);
			find(tool, AbstractButton.class, "Add selection").doClick();
			select_box(2, 2, 2, 3, 3, 3);
			find(tool, AbstractButton.class, "Add selection").doClick();
			// Two 2 * 2 * 2 boxes overlap only at (2, 2, 2): 8 + 8 - 1 = 15.
			Assert.assertEquals(15, seg.get_bc().count_voxels());
			find(tool, AbstractButton.class, "Take out selection").doClick();
			// Taking out the second box removes its 8 voxels, so 7 remain and (1, 1, 1) stays.
			Assert.assertEquals(7, seg.get_bc().count_voxels());
			Assert.assertTrue(seg.get_bc().getXYZ(1, 1, 1) && !seg.get_bc().getXYZ(2, 2, 2));
		} finally {
			// The segment is deleted even on failure, so later tests see the same segment list.
			_is.delete_segment(seg);
		}
	}

	@Test
	public void atlas_loads_a_series_and_maps_a_segment() throws Exception {
		File dir = Files.createTempDirectory("atlas").toFile();
		ImageStackTest.write_series(dir, "1.2.3.4", 3);
		// The atlas loads asynchronously; the latch opens on its loaded message and the test waits
		// at most 20 seconds.
		final CountDownLatch done = new CountDownLatch(1);
		Atlas.get_instance().addObserver(new YObserver() {
			public void update(YObservable o, Message m) {
				if (m._type == Atlas.M_ATLAS_LOADED)
					done.countDown();
			}
		}, "SegGenTest");
		Atlas.get_instance().init_from_dir(new File(dir, "1.2.3.4_0").getPath());
		Assert.assertTrue(done.await(20, TimeUnit.SECONDS));
		Assert.assertEquals(4, Atlas.get_instance().get_voxel_cube().get_dim_x());
		// atlas spacing 0.75 x 0.5 x 2 onto 0.5 x 0.5 x 2: x is scaled by 1.5
		Segment seg = _is.create_segment("atlas", 0xFF);
		try {
			seg.get_bc().setXYZ(2, 1, 1, true);
			Atlas.get_instance().transform_segment(seg);
			// x 2 times 1.5 is 3, and exactly one voxel results.
			Assert.assertTrue(seg.get_bc().getXYZ(3, 1, 1));
			Assert.assertEquals(1, seg.get_bc().count_voxels());
		} finally {
			_is.delete_segment(seg);
		}
	}
}
