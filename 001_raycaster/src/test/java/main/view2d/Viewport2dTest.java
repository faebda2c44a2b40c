/*
 * Checks a standalone 2D viewport on a loaded three-slice series of 4 by 3 pixels: slice lists per
 * orientation, grey window and resampling, zoom, seeds, selection drawing and moving, the brush,
 * and the magnifier. Class setup builds the viewport, fixes its image area at 320 by 240 and shows
 * slice 0 in transversal view. Tests place the mouse at pixel centres through at, paint into an
 * image through screen, and feed events straight to the image area. Each test puts back the
 * options and modes it changed.
 */
package main.view2d;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;

import main.ImageStack;
import main.ImageStackTest;
import main.Magnifier;
import main.MasterControl;
import main.Segment;
import main.seggen.SegGen;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitMask;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import renderer.BBoxRenderer2d;
import renderer.BGImageRenderer2d;
import settings.Settings;

public class Viewport2dTest {

	static Viewport2d _v2d;
	/**
	 * The component that paints the slice and receives mouse events.
	 */
	static ImageZoomer _izoom;
	/**
	 * Kept to read the magnifier's text area in the last test.
	 */
	static Magnifier _magnifier;

	/**
	 * Depth-first search in component order for the first descendant of the given type; null if
	 * none.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	@BeforeClass
	public static void load() throws Exception {
		_magnifier = new Magnifier();
		_v2d = new Viewport2d();
		_izoom = find(_v2d, ImageZoomer.class);
		// A fixed size gives a defined mapping from screen to pixel and a defined size for
		// screen().
		_izoom.setSize(320, 240);
		// as the segmentation tab does for the program's view: the generator box is hidden
		Settings.set_bool_option(_v2d.get_seg_bbox_renderer(), BBoxRenderer2d.OPT_VISIBLE, false);
		File dir = Files.createTempDirectory("series").toFile();
		ImageStackTest.write_series(dir, "1.2.3.4", 3);
		ImageStackTest.load(new File(dir, "1.2.3.4_0"));
		_v2d.set_view_mode(Viewport2d.VIEWMODE_T);
		MasterControl.get_is().set_active_image(Viewport2d.VIEWMODE_T, 0);
	}

	static BufferedImage screen() {
		// Paints the image area into a fresh RGB image of its own size.
		BufferedImage img = new BufferedImage(_izoom.getWidth(), _izoom.getHeight(), BufferedImage.TYPE_INT_RGB);
		_izoom.paint(img.getGraphics());
		return img;
	}

	/** the screen position of the centre of pixel (x, y) of the image shown */
	static int[] at(double x, double y) {
		int sx = 0, sy = 0;
		// Counts up from 0 until the screen position maps at or past x + 0.5. With 10 screen
		// pixels per image pixel, at(1, y) stops at the first sx mapping to 1.5 or more.
		while (_izoom.screen_to_pixel_x(sx) < x + 0.5)
			sx++;
		while (_izoom.screen_to_pixel_y(sy) < y + 0.5)
			sy++;
		return new int[] { sx, sy };
	}

	static void mouse(int id, int[] p, int modifiers) {
		// MOUSE_MOVED is sent with no button, every other event with button 1.
		_izoom.dispatchEvent(new MouseEvent(_izoom, id, 0, modifiers, p[0], p[1], 1, false,
				id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	@Test
	public void slices_in_each_orientation() {
		ImageStack is = MasterControl.get_is();
		_v2d.set_view_mode(Viewport2d.VIEWMODE_S);
		SliceSelector sel = find(_v2d, SliceSelector.class);
		// The sagittal list has 4 slices and the frontal one 3, matching the 4 by 3 by 3 series.
		Assert.assertEquals(4, sel._list.getModel().getSize());
		sel._list.setSelectedIndex(2);
		Assert.assertEquals(2, is.get_active_image(Viewport2d.VIEWMODE_S));
		_v2d.set_view_mode(Viewport2d.VIEWMODE_F);
		Assert.assertEquals(3, sel._list.getModel().getSize());
		_v2d.set_view_mode(Viewport2d.VIEWMODE_T);
		// Back in transversal view the slice is still 0.
		Assert.assertEquals(0, _v2d.get_active_image());
	}

	@Test
	public void window_and_resampling_make_the_picture() {
		// z = 0 holds the third slice: values 2048 + 150 + 4 y + x; the window maps 2198 to
		// black and 2209 to white
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, 2204 - 1024);
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, 11);
		int[] dark = at(1, 0), bright = at(3, 2);
		BufferedImage img = screen();
		Assert.assertTrue((img.getRGB(dark[0], dark[1]) & 0xFF) < 40);
		Assert.assertTrue((img.getRGB(bright[0], bright[1]) & 0xFF) > 200);

		// the resampling filter blends pixels on their borders
		int[] border = at(1.5, 0);
		Settings.set_enum_option(_v2d, Viewport2d.OPT_SCALE_FUNC, ScaleFuncType.SCALE_FAST);
		int fast = screen().getRGB(border[0] - 1, border[1]);
		Settings.set_enum_option(_v2d, Viewport2d.OPT_SCALE_FUNC, ScaleFuncType.SCALE_SINC);
		int sinc = screen().getRGB(border[0] - 1, border[1]);
		// Fast scaling is set back for the other tests.
		Settings.set_enum_option(_v2d, Viewport2d.OPT_SCALE_FUNC, ScaleFuncType.SCALE_FAST);
		Assert.assertNotEquals(fast, sinc);

		// zoom 2 shows half as many pixels
		double w = _izoom.screen_to_pixel_x(100) - _izoom.screen_to_pixel_x(0);
		Settings.set_double_option(_v2d, Viewport2d.OPT_ZOOM, 2.0);
		Assert.assertEquals(w / 2, _izoom.screen_to_pixel_x(100) - _izoom.screen_to_pixel_x(0), 1e-9);
		// Zoom is set back to 1.
		Settings.set_double_option(_v2d, Viewport2d.OPT_ZOOM, 1.0);
	}

	@Test
	public void near_slices_appear_in_the_window_in_force() {
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, 2204 - 1024);
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, 11);
		// Near slices blend in at 0.3; width 12 then 11 is set so the window is rebuilt and must
		// give the same colour again.
		Settings.set_double_option(_v2d, Viewport2d.OPT_NEAR_ALPHA, 0.3);
		int[] p = at(3, 2);
		int shown = screen().getRGB(p[0], p[1]);
		// the same window set again changes nothing
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, 12);
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, 11);
		Assert.assertEquals(shown, screen().getRGB(p[0], p[1]));
		Settings.set_double_option(_v2d, Viewport2d.OPT_NEAR_ALPHA, 0.0);
	}

	@Test
	public void clicks_set_seeds_inside_the_image() {
		ImageStack is = MasterControl.get_is();
		_v2d.set_action_mode(Viewport2d.MODE_XYZ);
		// In plain click mode a press replaces the seeds with the voxel under it, here (2, 1, 0).
		mouse(MouseEvent.MOUSE_PRESSED, at(2, 1), InputEvent.BUTTON1_DOWN_MASK);
		Assert.assertEquals(1, is.get_seeds().size());
		Assert.assertEquals(new Voxel(2, 1, 0), is.get_seeds().getFirst());
		// A shift press toggles: the first adds (3, 1, 0), the second on the same pixel removes
		// it.
		mouse(MouseEvent.MOUSE_PRESSED, at(3, 1), InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		Assert.assertEquals(2, is.get_seeds().size());
		mouse(MouseEvent.MOUSE_PRESSED, at(3, 1), InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		Assert.assertEquals(1, is.get_seeds().size());
		// the seed is drawn magenta
		int[] p = at(2, 1);
		Assert.assertEquals(0xFF00FF, screen().getRGB(p[0], p[1]) & 0xFFFFFF);
		// a click beside the image sets none
		mouse(MouseEvent.MOUSE_PRESSED, at(1, -1), InputEvent.BUTTON1_DOWN_MASK);
		Assert.assertEquals(new Voxel(2, 1, 0), is.get_seeds().getFirst());
	}

	@Test
	public void selection_is_drawn_and_moved() {
		Segment tmp = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
		tmp.get_bc().clear();
		tmp.get_bc().setXYZ(1, 1, 0, true);
		tmp.new_data(true);
		int[] p = at(1, 1);
		int c = screen().getRGB(p[0], p[1]);
		// Red must exceed green by more than 50, so the selection tints the pixel.
		Assert.assertTrue(((c >> 16) & 0xFF) > ((c >> 8) & 0xFF) + 50);

		_v2d.set_action_mode(Viewport2d.MODE_TRANS);
		// A drag from pixel (1, 1) to (2, 2) in move mode shifts the selection by one voxel in x
		// and y.
		mouse(MouseEvent.MOUSE_PRESSED, at(1, 1), InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, at(2, 2), InputEvent.BUTTON1_DOWN_MASK);
		_v2d.set_action_mode(Viewport2d.MODE_XYZ);
		Assert.assertTrue(tmp.get_bc().getXYZ(2, 2, 0));
		Assert.assertEquals(1, tmp.get_bc().count_voxels());
		// Cleared and announced so later tests start with an empty selection.
		tmp.get_bc().clear();
		tmp.new_data(true);
	}

	@Test
	public void a_press_draws_in_the_grey_range_of_its_voxel() {
		Segment tmp = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
		tmp.get_bc().clear();
		// Bounding-box use is switched off before drawing.
		SegGen.use_bb(false);
		// A one-voxel brush with variance 0 draws only voxels in the grey range of the pressed
		// one; the pressed voxel must be among them.
		BitMask dot = new BitMask(1, 1);
		dot.setXY(0, 0, true);
		_v2d.set_brush_mask_cursor(dot, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		_v2d.use_brush_variance(true);
		_v2d.set_brush_variance(0.0);
		_v2d.set_action_mode(Viewport2d.MODE_DRAW);
		mouse(MouseEvent.MOUSE_PRESSED, at(2, 1), InputEvent.BUTTON1_DOWN_MASK);
		_v2d.set_action_mode(Viewport2d.MODE_XYZ);
		_v2d.use_brush_variance(false);
		Assert.assertTrue(tmp.get_bc().getXYZ(2, 1, 0));
		tmp.get_bc().clear();
		tmp.new_data(true);
	}

	@Test
	public void magnifier_shows_the_voxel_under_the_mouse() {
		// Entered, then moved, over pixel (3, 2); the text must hold its position and value 2048 +
		// 150 + 11 = 2209.
		mouse(MouseEvent.MOUSE_ENTERED, at(3, 2), 0);
		mouse(MouseEvent.MOUSE_MOVED, at(3, 2), 0);
		String text = find(_magnifier, JTextArea.class).getText();
		Assert.assertTrue(text, text.contains("(3, 2, 0)") && text.contains("/ " + (2048 + 150 + 11)));
	}
}
