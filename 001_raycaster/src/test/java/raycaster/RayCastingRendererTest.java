/*
 * Renders a 16 x 16 x 16 block volume through RayCastingRenderer and checks single pixels of the
 * 48 x 48 image. tf builds the transfer functions, settings wraps them with a fixed camera and
 * world transform, and render fills a new cube and draws it. The tests cover every render method
 * on the segment, identical output with empty space skipping, a rotated volume seen from the side,
 * the octree at the far edge of a 17-voxel volume, and surface rendering of a segment.
 */
package raycaster;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.VoxelCube;

import org.junit.Assert;
import org.junit.Test;

import raycaster.gradients.Gradients;
import raycaster.gui.SegmentService;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.FilterSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Renders a 16^3 volume holding a block of value 80 (5..10 on each axis), seen head-on from the
 * front (+z), and a segment holding the block's half x >= 8.
 */
public class RayCastingRendererTest {
	/**
	 * N is the voxel count per axis; SIZE is the image width and height in pixels.
	 */
	static final int N = 16, SIZE = 48;

	/**
	 * Builds two control points, opacity 0 at value 0 and 1 at 80, both with the same colour and
	 * style image.
	 */
	public static TransferFunctionSetting tf(RenderMethod method, Color4f color) {
		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(method);
		// opacity 1 at the block's value, which is the last point
		for (ControlPoint cp : new ControlPoint[] { new ControlPoint(0, 0), new ControlPoint(80, 1) }) {
			cp.set_color(color);
			cp.set_style_source("sphere1.png");
			tf.add_control_point(cp);
		}
		return tf;
	}

	/**
	 * With a null segment only the all-voxels segment is set; otherwise a second one covers the
	 * block's x 8..10.
	 */
	static RenderSettings settings(TransferFunctionSetting all, TransferFunctionSetting segment) {
		SegmentSettings segments = new SegmentSettings();
		segments.add_segment(SegmentService.ALL_VOXELS_SEGMENT, all);
		if (segment != null) {
			Segment seg = new Segment("half", N, N, N);
			for (int z = 5; z <= 10; z++)
				for (int y = 5; y <= 10; y++)
					for (int x = 8; x <= 10; x++)
						seg.get_bc().setXYZ(x, y, z, true);
			segments.add_segment(seg, segment);
		}
		RenderSettings rs = new RenderSettings(segments, new LightingSettings());
		rs.set_width(SIZE);
		rs.set_height(SIZE);
		rs.set_sampling_rate(2);
		rs.set_thread_count(2);
		rs.set_use_octree(false);
		rs.set_filter_settings(new FilterSettings.TrilinearFilterSettings());
		rs.set_contour_thickness(1);
		rs.set_contour_color(new Color4f(1, 1, 1, 1));
		Transform3D view = new Transform3D();
		// The eye sits on the z axis at distance 1 + √2 from the origin, where the volume is
		// centred.
		view.setTranslation(new Vector3d(0, 0, 1 + Math.sqrt(2)));
		rs.set_view_transform(view);
		// voxels 0..15 to -0.8..0.8
		Transform3D world = new Transform3D();
		// Voxel 15 maps to 15 × 1.6 / 15 - 0.8 = 0.8 and voxel 0 to -0.8.
		world.setScale(1.6 / (N - 1));
		world.setTranslation(new Vector3d(-0.8, -0.8, -0.8));
		rs.set_world_transform(world);
		// 100 is the top voxel value, so the block's value 80 lies inside the range.
		rs.get_render_info().set_max_voxel_value(100);
		return rs;
	}

	static int[] render(RenderSettings rs) {
		VoxelCube vc = new VoxelCube(N, N, N);
		for (int z = 5; z <= 10; z++)
			for (int y = 5; y <= 10; y++)
				for (int x = 5; x <= 10; x++)
					vc.set(x, y, z, 80);
		// as the program does for a new volume
		Gradients.mark_obsolete();
		int[] pixels = new int[SIZE * SIZE];
		// Each call builds a new cube, so a render never shares voxel data with an earlier one.
		new RayCastingRenderer(rs, vc).render(pixels, null, null);
		return pixels;
	}

	static void assert_color(int r, int g, int b, int argb) {
		Color c = new Color(argb);
		// Each channel may differ by up to 3 from the expected value.
		Assert.assertTrue(c.toString(), Math.abs(c.getRed() - r) <= 3 && Math.abs(c.getGreen() - g) <= 3
				&& Math.abs(c.getBlue() - b) <= 3);
	}

	@Test
	public void each_render_method_draws_the_segment() {
		TransferFunctionSetting grey = tf(RenderMethod.PHONG_SHADING, new Color4f(0.5f, 0.5f, 0.5f, 1));
		int[] plain = render(settings(grey, null));
		// the middle of the block's front face, in the segment; the outside stays background
		int face = SIZE / 2 + 3 + SIZE * (SIZE / 2), outside = 0;
		// The grey of 0.5 shows as 127 on each channel.
		assert_color(127, 127, 127, plain[face]);
		assert_color(0, 0, 0, plain[outside]);
		// Every render method, given a red segment, must change the face pixel and leave the
		// corner pixel as it is.
		for (RenderMethod m : RenderMethod.values()) {
			int[] pixels = render(settings(grey, tf(m, new Color4f(1, 0, 0, 1))));
			Assert.assertNotEquals(m.toString(), plain[face], pixels[face]);
			Assert.assertEquals(m.toString(), plain[outside], pixels[outside]);
		}
		// the normal as colour: the gradient at the front face points along -z
		assert_color(127, 127, 0, render(settings(tf(RenderMethod.NORMALS, new Color4f()), null))[face]);
	}

	@Test
	public void empty_space_skipping_gives_the_same_image() {
		RenderSettings rs = settings(tf(RenderMethod.PHONG_SHADING, new Color4f(0.5f, 0.5f, 0.5f, 1)),
				tf(RenderMethod.NORMALS, new Color4f()));
		int[] all = render(rs);
		// The same settings are drawn again with the octree, and the result must match pixel for
		// pixel.
		rs.set_use_octree(true);
		Assert.assertArrayEquals(all, render(rs));
	}

	@Test
	public void a_turned_view_of_a_turned_volume_looks_at_its_middle() {
		RenderSettings rs = settings(tf(RenderMethod.PHONG_SHADING, new Color4f(0.5f, 0.5f, 0.5f, 1)), null);
		Transform3D turn = new Transform3D();
		turn.rotX(Math.PI / 2);
		Transform3D world = new Transform3D(rs.get_world_transform());
		// world becomes turn × world, so the quarter turn about x is applied after the scaling and
		// centring.
		world.mul(turn, world);
		rs.set_world_transform(world);
		// the eye on +x, looking along -x
		Transform3D view = new Transform3D();
		view.rotY(Math.PI / 2);
		view.setTranslation(new Vector3d(1 + Math.sqrt(2), 0, 0));
		rs.set_view_transform(view);
		// The centre pixel must not be black; the alpha byte is masked off.
		Assert.assertNotEquals(0, render(rs)[SIZE / 2 + SIZE * (SIZE / 2)] & 0xFFFFFF);
	}

	@Test
	public void octree_holds_a_volume_of_a_power_of_two_plus_one_voxels() {
		// A volume of 17 voxels per axis with only the far corner (16, 16, 16) set.
		VoxelCube vc = new VoxelCube(N + 1, N + 1, N + 1);
		vc.set(N, N, N, 80);
		// The table has one entry for each value 0..100, and only 80 is opaque.
		Color4f[] table = new Color4f[101];
		for (int i = 0; i < table.length; i++)
			table[i] = new Color4f(0, 0, 0, i == 80 ? 1 : 0);
		BinVolumeOctree bvo = new BinVolumeOctree(table, vc,
				new SegmentInfoOctree(N + 1, N + 1, N + 1, 100, new SegmentSettings()));
		// Both the cell at 15 and the cell at 16 must be found visible, so the octree reaches the
		// last voxel.
		Assert.assertTrue(bvo.is_visible(0, N - 1, N - 1, N - 1) && bvo.is_visible(0, N, N, N));
	}

	@Test
	public void surface_only_segments_show_their_flat_faces() {
		RenderSettings rs = settings(tf(RenderMethod.PHONG_SHADING, new Color4f(0.5f, 0.5f, 0.5f, 1)),
				tf(RenderMethod.PHONG_SHADING, new Color4f(1, 0, 0, 1)));
		// Index 1 is the half segment, added after the all-voxels one.
		SegmentSetting segment = rs.get_segment_settings().get_segments().get(1);
		segment.set_surface_rendering(true);
		segment.set_surface_opacity(1);
		int face = SIZE / 2 + 3 + SIZE * (SIZE / 2);
		Color c = new Color(render(rs)[face]);
		// Red must exceed green by more than 20, so the flat faces of the red segment show.
		Assert.assertTrue(c.toString(), c.getRed() > c.getGreen() + 20);
	}
}
