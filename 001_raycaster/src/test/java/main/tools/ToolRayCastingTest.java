/*
 * Drives the ray casting tool's panels and options on a small block volume and checks what reaches
 * the render settings and the rendered image. Class setup imports the volume, adds a half segment,
 * finds the tool in the main window and gives the all-voxels entry a grey Phong transfer function.
 * The click helper closes earlier render windows, presses buttons through Program.run and reads
 * the image from the new window. After each test all render windows are disposed, so the next
 * click finds only its own.
 */
package main.tools;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.vecmath.Color4f;

import gui.JTFSliderDouble;
import gui.SegSelector;

import main.ImageStack;
import main.ImageStackTest;
import main.MasterControl;
import main.Message;
import main.Program;
import main.Segment;

import misc.grid.RegularGrid3i;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import raycaster.RayCastingRendererTest;
import raycaster.SegmentNormalMerger;
import raycaster.SegmentTfMerger;
import raycaster.gradients.Gradients;
import raycaster.gui.GuiControlPoint;
import raycaster.gui.GuiTransferFunction;
import raycaster.gui.LightingTab;
import raycaster.gui.RenderOptionTab;
import raycaster.gui.SegSelectorWithAllVoxelsSegment;
import raycaster.gui.SegmentOptionTab;
import raycaster.gui.SegmentService;
import raycaster.gui.StyleChooser;
import raycaster.gui.StyleImage;
import raycaster.gui.TransferFunctionPanel;
import raycaster.gui.TransferFunctionTab;
import raycaster.renderer.RenderMethod;
import raycaster.settings.FilterSettings;
import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;

import settings.Settings;

/**
 * The ray casting tab of the program, on a volume of 16^3 voxels holding a block of value 80 (5..10
 * on each axis) and a segment "half" holding the block's half x >= 8.
 */
public class ToolRayCastingTest {
	static ToolRayCasting _tool;
	/**
	 * Covers x 8..10 of the block, 3 * 6 * 6 = 108 voxels.
	 */
	static Segment _half;

	@BeforeClass
	public static void load() throws Exception {
		Program.start();
		// Indexed [z][y][x]; the block x, y, z 5..10 is 6^3 = 216 voxels of 80 in a zero volume.
		int[][][] v = new int[16][16][16];
		for (int z = 5; z <= 10; z++)
			for (int y = 5; y <= 10; y++)
				for (int x = 5; x <= 10; x++)
					v[z][y][x] = 80;
		ImageStack is = ImageStackTest.import_volume(16, 16, 16, false, 0, v);
		_half = is.create_segment("half", 0xFF0000);
		for (int z = 5; z <= 10; z++)
			for (int y = 5; y <= 10; y++)
				for (int x = 8; x <= 10; x++)
					_half.get_bc().setXYZ(x, y, z, true);
		_half.new_data(true);
		_tool = Program.find(MasterControl.get_window(), ToolRayCasting.class, null);
		// Gives the all-voxels entry an opaque grey Phong transfer function; the renders below
		// rely on it.
		Program.find(_tool, TransferFunctionPanel.class, null).set_transfer_function(SegmentService.ALL_VOXELS_SEGMENT,
				RayCastingRendererTest.tf(RenderMethod.PHONG_SHADING, new Color4f(0.5f, 0.5f, 0.5f, 1)));
	}

	@After
	public void close() {
		close_renders();
	}

	static void close_renders() {
		// Every frame with this title is disposed, whether displayable or not.
		for (Frame f : Frame.getFrames())
			if ("Ray Casting".equals(f.getTitle()))
				f.dispose();
	}

	static <T extends java.awt.Component> T find(Class<T> type, String text) {
		return Program.find(_tool, type, text);
	}

	/** clicks the button and waits for the render it starts */
	static BufferedImage click(final AbstractButton... buttons) throws Exception {
		// Closing old renders first leaves the new window as the only displayable one with this
		// title.
		close_renders();
		Program.run(new Runnable() {
			public void run() {
				for (AbstractButton b : buttons)
					b.doClick(0);
			}
		}, "main.tools");
		JFrame frame = null;
		// If several displayable frames match, the last one in the frame list is used.
		for (Frame f : Frame.getFrames())
			if ("Ray Casting".equals(f.getTitle()) && f.isDisplayable())
				frame = (JFrame) f;
		// The render is read from the icon of the first JLabel in the window.
		return (BufferedImage) ((ImageIcon) Program.find(frame, JLabel.class, null).getIcon()).getImage();
	}

	@Test
	public void render_shows_the_volume_and_stop_ends_it() throws Exception {
		BufferedImage img = click(find(AbstractButton.class, "Render"));
		int w = img.getWidth(), h = img.getHeight();
		// the block is grey in the middle, the ground black, and every row is drawn
		Assert.assertTrue((img.getRGB(w / 2, h / 2) & 0xFF) > 60);
		Assert.assertEquals(0xFF000000, img.getRGB(0, 0));
		Assert.assertEquals(0xFF000000, img.getRGB(w - 1, h - 1));

		// At sampling rate 10, with Stop pressed right after Render, the test expects the last
		// pixel still 0, not the opaque black 0xFF000000 of a finished render.
		Settings.set_double_option(_tool, ToolRayCasting.OPT_SAMPLING_RATE, 10);
		img = click(find(AbstractButton.class, "Render"), find(AbstractButton.class, "Stop"));
		// Reset at once, since the option is shared with later renders.
		Settings.set_double_option(_tool, ToolRayCasting.OPT_SAMPLING_RATE, 1);
		Assert.assertEquals(0, img.getRGB(w - 1, h - 1));
	}

	/** the mouse at value i and height h (0 bottom, 1 top) of the panel, which keeps 5 pixels free */
	static void mouse(final TransferFunctionPanel p, final int id, final int i, final double h, final int button)
			throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Values 0..255 map onto the width less 10 pixels; for a width of 265, value 100
				// lands at 5 + 100 = 105.
				int x = 5 + Math.round(i * (p.getWidth() - 10) / 255f);
				// Heights are measured upward from the bottom margin; for a height of 110, h = 0.5
				// gives y = 110 - 5 - 50 = 55.
				int y = p.getHeight() - 5 - (int) Math.round(h * (p.getHeight() - 10));
				// Button 1 events carry the button-1 mask and every other button the button-3
				// mask.
				p.dispatchEvent(new MouseEvent(p, id, 0, button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
						: InputEvent.BUTTON3_DOWN_MASK, x, y, 1, false, button));
			}
		});
	}

	@Test
	public void transfer_functions_are_edited_per_segment() throws Exception {
		TransferFunctionPanel p = find(TransferFunctionPanel.class, null);
		// The half segment is shown, so the method and control points set next apply to its
		// transfer function.
		p.select_transfer_function(_half);
		Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_RENDER_METHOD,
				RenderMethod.LSM_DEFAULT);
		Program.flush();
		Program.flush();
		GuiTransferFunction tf = p.get_current_transfer_function();
		Assert.assertEquals(RenderMethod.LSM_DEFAULT, tf.get_render_method());
		// a point in the chosen style
		mouse(p, MouseEvent.MOUSE_PRESSED, 100, 0.5, MouseEvent.BUTTON1);
		GuiControlPoint cp = tf.iterator().next();
		Assert.assertEquals(100, cp.get_intensity(), 1);
		Assert.assertEquals(0.5, cp.get_opacity(), 0.02);
		Assert.assertEquals("sphere1.png", cp.get_settings().get_style_source());
		// Dragging with the left button moves the same point object, so cp itself reports the new
		// place.
		mouse(p, MouseEvent.MOUSE_DRAGGED, 120, 0.8, MouseEvent.BUTTON1);
		Assert.assertEquals(120, cp.get_intensity(), 1);
		Assert.assertEquals(0.8, cp.get_opacity(), 0.02);
		// a picked style goes to the point clicked last
		@SuppressWarnings("unchecked")
		JComboBox<StyleImage> styles = Program.find(find(StyleChooser.class, null), JComboBox.class, null);
		// Index 1 of the style list is expected to give the point clicked last the second sphere
		// image.
		styles.setSelectedIndex(1);
		Assert.assertEquals("sphere2.png", cp.get_settings().get_style_source());
		// log opacity: the middle height is opacity (100^0.5 - 1) / 99
		Settings.set_class_bool_option(TransferFunctionPanel.class, TransferFunctionPanel.OPT_USE_OPACITY_LOG, true);
		// With the log scale, height 0.5 means (100^0.5 - 1) / 99 = 9 / 99, about 0.091, read from
		// the second control point.
		mouse(p, MouseEvent.MOUSE_PRESSED, 200, 0.5, MouseEvent.BUTTON1);
		Settings.set_class_bool_option(TransferFunctionPanel.class, TransferFunctionPanel.OPT_USE_OPACITY_LOG, false);
		Assert.assertEquals(9 / 99.0, p.get_transfer_function(_half).get_settings().get_control_points().get(1)
				.get_opacity(), 0.01);
		// the method applies to the segment shown only
		Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_RENDER_METHOD,
				RenderMethod.NORMALS);
		Program.flush();
		Assert.assertEquals(RenderMethod.NORMALS, tf.get_render_method());
		Assert.assertEquals(RenderMethod.PHONG_SHADING, p.get_transfer_function(SegmentService.ALL_VOXELS_SEGMENT)
				.get_render_method());
		// A right press on the point's own place removes it, leaving the point added with the log
		// scale.
		mouse(p, MouseEvent.MOUSE_PRESSED, cp.get_intensity(), cp.get_opacity(), MouseEvent.BUTTON3);
		Assert.assertEquals(1, tf.get_settings().get_control_points().size());
		// clear empties the shown function completely.
		find(AbstractButton.class, "clear").doClick();
		Assert.assertFalse(tf.iterator().hasNext());
		// The all-voxels entry is shown again, as the other tests expect.
		p.select_transfer_function(SegmentService.ALL_VOXELS_SEGMENT);
	}

	static List<String> names(RenderSettings rs) {
		List<String> names = new ArrayList<String>();
		for (SegmentSetting s : rs.get_segment_settings())
			names.add(s.get_name());
		return names;
	}

	@Test
	public void segments_are_ordered_enabled_and_set_up() throws Exception {
		Segment other = MasterControl.get_is().create_segment("other", 0xFF00);
		try {
			Program.flush();
			// The list reads All Voxels, half, other, so index 2 is the new segment; Up moves it
			// above half.
			find(SegSelectorWithAllVoxelsSegment.class, null).setSelectedIndex(2);
			find(AbstractButton.class, "Up").doClick();
			Assert.assertEquals("[All Voxels, other, half]", names(_tool.get_render_settings()).toString());
			// Disabling the selected segment drops it from the render settings' segment list.
			find(JCheckBox.class, "Enabled").doClick();
			Assert.assertEquals("[All Voxels, half]", names(_tool.get_render_settings()).toString());
			// with no entry selected, neither Down nor Enabled acts on the list
			Program.find(find(SegSelectorWithAllVoxelsSegment.class, null), JList.class, null).clearSelection();
			Assert.assertFalse(find(AbstractButton.class, "Down").isEnabled());
			Assert.assertFalse(find(JCheckBox.class, "Enabled").isEnabled());

			SegmentOptionTab tab = find(SegmentOptionTab.class, null);
			// The assertions below read half's settings, so index 0 of this selector is half.
			Program.find(tab, SegSelector.class, null).setSelectedIndex(0);
			Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE,
					SegmentNormalMerger.AVERAGE);
			Program.flush();
			Program.find(tab, JTFSliderDouble.class, null).setValue(0.5);
			List<JCheckBox> boxes = Program.all(tab, JCheckBox.class, null, new ArrayList<JCheckBox>());
			// The test expects the first two boxes to switch surface rendering on and the
			// backplane off; they are clicked again below to restore both.
			boxes.get(0).doClick();
			boxes.get(1).doClick();
			SegmentSetting half = _tool.get_render_settings().get_segment_settings().get_setting_for_segment(_half);
			Assert.assertEquals(SegmentNormalMerger.AVERAGE, half.get_segment_normal_merger());
			Assert.assertEquals(0.5, half.get_surface_opacity(), 1e-6);
			Assert.assertTrue(half.is_surface_rendering());
			Assert.assertFalse(half.is_show_backplane());
			boxes.get(0).doClick();
			boxes.get(1).doClick();
		} finally {
			// The extra segment is deleted even on failure, so later tests see only half.
			MasterControl.get_is().delete_segment(other);
		}
	}

	@Test
	public void render_options_reach_the_render() throws Exception {
		RenderOptionTab tab = find(RenderOptionTab.class, null);
		// Index 1 of the combo box gives the cubic filter settings asserted below.
		Program.find(tab, JComboBox.class, null).setSelectedIndex(1);
		Settings.set_bool_option(_tool, ToolRayCasting.OPT_USE_OCTREE, false);
		Settings.set_double_option(_tool, ToolRayCasting.OPT_RAY_TERM, 0.1);
		Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE,
				SegmentTfMerger.MAX_OPACITY);
		// rs is taken while the changed options are in force; every option is then set back, and
		// rs must still report the changed values.
		RenderSettings rs = _tool.get_render_settings();
		Program.find(tab, JComboBox.class, null).setSelectedIndex(0);
		Settings.set_bool_option(_tool, ToolRayCasting.OPT_USE_OCTREE, true);
		Settings.set_double_option(_tool, ToolRayCasting.OPT_RAY_TERM, 0.005);
		Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE,
				SegmentTfMerger.AVERAGE);
		Assert.assertTrue(rs.get_filter_settings() instanceof FilterSettings.CubicFilterSettings);
		Assert.assertFalse(rs.is_use_octree());
		Assert.assertEquals(0.1, rs.get_ray_termination(), 1e-6);
		Assert.assertEquals(SegmentTfMerger.MAX_OPACITY, rs.get_segment_settings().get_segment_tf_merge_mode());
	}

	@Test
	public void lighting_takes_the_3d_views_lights_and_switches_off() throws Exception {
		LightingTab tab = find(LightingTab.class, null);
		LightingSettings on = tab.get_lighting_settings();
		Assert.assertTrue(on.get_use_lighting());
		Assert.assertNotNull(on.shader_chain());
		Program.find(tab, JComboBox.class, null).setSelectedItem(GradientSettings.GradientFuncType.NEUMANN_4D_LINEAR_REGRESSION);
		// The check box switches lighting off; the settings read now keep the gradient type chosen
		// just before.
		Program.find(tab, JCheckBox.class, null).doClick();
		LightingSettings off = tab.get_lighting_settings();
		Program.find(tab, JCheckBox.class, null).doClick();
		Program.find(tab, JComboBox.class, null).setSelectedItem(GradientSettings.GradientFuncType.CENTRAL_DIFFERENCES);
		Assert.assertFalse(off.get_use_lighting());
		Assert.assertNull(off.shader_chain());
		Assert.assertEquals(GradientSettings.GradientFuncType.NEUMANN_4D_LINEAR_REGRESSION, off.get_gradient_settings()
				.get_type());
		// gradients are computed anew after a 3D filter
		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		// The same settings and cube give a new instance after the end-of-3D-filter message.
		Gradients g = Gradients.get_instance(off.get_gradient_settings(), vc, 256);
		MasterControl.get_is().send_message(new Message(ImageStack.M_FILTER3D_END, null));
		Assert.assertNotSame(g, Gradients.get_instance(off.get_gradient_settings(), vc, 256));
	}

	@Test
	public void contour_options_reach_the_render() throws Exception {
		Settings.set_double_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_THICKNESS, 0.5);
		Settings.set_color_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR, java.awt.Color.red);
		Settings.set_class_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY, true);
		// Taken while the contour options are changed; they are then reset, and rs must keep
		// thickness 0.5, red as (1, 0, 0, 1) and transparency on.
		RenderSettings rs = _tool.get_render_settings();
		Settings.set_double_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_THICKNESS, 0.0);
		Settings.set_color_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR, java.awt.Color.white);
		Settings.set_class_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY, false);
		Assert.assertEquals(0.5, rs.get_contour_thickness(), 1e-6);
		Assert.assertEquals(new Color4f(1, 0, 0, 1), rs.get_contour_color());
		Assert.assertTrue(rs.is_use_transparency());
	}

	@Test
	public void settings_save_and_load_back() throws Exception {
		// A render first, so the view's world transform and the options saved are the ones in
		// force.
		click(find(AbstractButton.class, "Render"));
		Transform3D shown = new Transform3D();
		MasterControl.get_v3d().get_world_transform(shown);
		File f = new File(Files.createTempDirectory("settings").toFile(), "render.xml");
		Program.choose_file(find(AbstractButton.class, "Save settings..."), f);

		// another view, other options, another transfer function
		Transform3D turned = new Transform3D(shown);
		// rotX replaces the matrix with a rotation about x, and setScale then shrinks it, so the
		// view clearly differs from the one saved.
		turned.rotX(1);
		turned.setScale(0.03);
		MasterControl.get_v3d().set_world_transform(turned);
		Settings.set_double_option(_tool, ToolRayCasting.OPT_SAMPLING_RATE, 3);
		TransferFunctionPanel p = find(TransferFunctionPanel.class, null);
		p.get_transfer_function(SegmentService.ALL_VOXELS_SEGMENT).clear();

		// a segment the volume lacks is left out
		String xml = new String(Files.readAllBytes(f.toPath()));
		// Renaming half to a segment the volume lacks checks that loading skips that entry and
		// does not fail.
		Files.write(f.toPath(), xml.replace("<_name>half</_name>", "<_name>gone</_name>").getBytes());
		Program.choose_file(find(AbstractButton.class, "Load settings..."), f);
		// The saved rate 1 replaces 3, and the cleared function regains its 2 control points.
		Assert.assertEquals(1.0, Settings.get_double_option(_tool, ToolRayCasting.OPT_SAMPLING_RATE), 0);
		Assert.assertEquals(2, p.get_transfer_function(SegmentService.ALL_VOXELS_SEGMENT).get_settings()
				.get_control_points().size());
		// the 3D view turns back; its scene graph follows a moment later
		Transform3D now = new Transform3D();
		// Polls every 50 ms, at most 100 times (about 5 seconds), until the transform matches the
		// one saved.
		for (int i = 0; i < 100 && !shown.epsilonEquals(now, 1e-6); i++) {
			Thread.sleep(50);
			MasterControl.get_v3d().get_world_transform(now);
		}
		Assert.assertTrue(now.toString(), shown.epsilonEquals(now, 1e-6));
	}
}
