/*
 * Renders a 10×10×10 cube holding a five-voxel cross into a 500×500 image. The test has no
 * assertions and passes when render returns without throwing. get_render_settings wires transfer
 * functions, gradients, lighting, filter and transforms into one RenderSettings. render builds the
 * matching cube and hands both to RayCastingRenderer.
 */
package tests;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Stack;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.VoxelCube;

import org.junit.Test;

import raycaster.RayCastingRenderer;
import raycaster.gui.SegmentService;
import raycaster.gui.StyleChooser;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.FilterSettings;
import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderInfo;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

public class RayCastingRenderTest {
	private static final int VOXEL_VALUE_RANGE = 100;
	private static final int CUBE_SIZE = 10;
	/**
	 * Pushes a fresh identity transform and returns it, so the caller sets it in place; the order
	 * of pushes decides the order in which the transforms are applied.
	 */
	public static Transform3D add_transform(Stack<Transform3D> stack) {
		stack.push(new Transform3D());
		return stack.peek();
	}
	
	public RenderSettings get_render_settings() {

				
		// segment 1
		Segment segment = new Segment("seg 1", 10, 10, 10);
		// Segment 1 marks three voxels of the cross and segment 2 the other two, so together they
		// cover the five voxels that render sets to 99.
		segment.set_color(0xFFFF00);
		
		segment.get_bc().setXYZ(5, 5, 5, true);
		segment.get_bc().setXYZ(5, 6, 5, true);
		segment.get_bc().setXYZ(6, 5, 5, true);
		
		Segment segment2 = new Segment("seg 2", 10, 10, 10);
		segment2.set_color(0x00FF00);
		
		segment2.get_bc().setXYZ(4, 5, 5, true);
		
		segment2.get_bc().setXYZ(5, 4, 5, true);
		
	
		//
		// construct a segment settings instance
		//
		SegmentSettings segment_settings = new SegmentSettings();

		LightingSettings lighting_settings = new LightingSettings();
		// Same gradient function and precomputed caching as the reference used in
		// CachedGradientsTest.
		GradientSettings gradient_settings = new GradientSettings(
				GradientSettings.GradientFuncType.NEUMANN_4D_LINEAR_REGRESSION,
				GradientSettings.CachingMethodType.PRE_CALC);
		lighting_settings.set_gradient_settings(gradient_settings);
		
		TransferFunctionSetting tf;
		
		//
		// segment all voxel settings
		tf = new TransferFunctionSetting();

		tf.set_render_method(RenderMethod.PHONG_SHADING);

		// transfer function
		ControlPoint cp1 = new ControlPoint(0, 0.f);
		tf.add_control_point(cp1);

		ControlPoint cp2 = new ControlPoint(25, 0.2f);
		tf.add_control_point(cp2);
		
		// The last control point sits at 99, the value of every voxel that render sets.
		ControlPoint cp3 = new ControlPoint(99, 1.0f);
		tf.add_control_point(cp3);

	

		
		// Every control point gets the default colour and the default style path from
		// StyleChooser.
		for (ControlPoint cp : tf) {
			cp.set_color(new Color4f(StyleChooser.get_default_color()));
			cp.set_style_source(StyleChooser.get_default_style()
					.get_absolute_path());
		}
		
		
		

		//
		// segment 1 and 2 (custom) settings
		TransferFunctionSetting seg_tf = new TransferFunctionSetting();

		seg_tf.set_render_method(RenderMethod.PHONG_SHADING);

		
		// transfer function
		ControlPoint cp7 = new ControlPoint(9, 0.f);
		seg_tf.add_control_point(cp7);

		ControlPoint cp8 = new ControlPoint(12, 0.2f);
		seg_tf.add_control_point(cp8);
		
		ControlPoint cp9 = new ControlPoint(50, 1.0f);
		seg_tf.add_control_point(cp9);
		
		
		for (ControlPoint cp : seg_tf) {
			cp.set_color(new Color4f(StyleChooser.get_default_color()));
			cp.set_style_source(StyleChooser.get_default_style()
					.get_absolute_path());
		}
		
		// set transfer function for segments
		segment_settings.add_segment(SegmentService.ALL_VOXELS_SEGMENT, tf);
		segment_settings.add_segment(segment, seg_tf);
		segment_settings.add_segment(segment2, seg_tf);
		

		// view transform
		Transform3D view_transform = new Transform3D();
		// Moves the view 1 + √2 ≈ 2.41 along z.
		view_transform.setTranslation(new Vector3d(0, 0, 1 + Math.sqrt(2)));

		// world transform
		Transform3D world_transform = new Transform3D();
		Stack<Transform3D> stack = new Stack<Transform3D>();
		
		add_transform(stack).setScale(1/9.0);
		add_transform(stack).setTranslation(new Vector3d(-0.5f, -0.5f, -0.5f));
		add_transform(stack).setScale(1.6f);
		// Transform3D.mul multiplies on the right and the stack pops in reverse, so world = scale
		// 1.6 · translate(−0.5) · scale 1/9 and a point is scaled by 1/9 first. Voxel coordinates
		// 0..9 thus become 0..1, then −0.5..0.5, then −0.8..0.8.
		while (!stack.empty())
			world_transform.mul(stack.pop());
		

		RenderSettings settings = new RenderSettings();
		settings.set_segment_settings(segment_settings);
		settings.set_lighting_settings(lighting_settings);
		settings.set_width(500);
		settings.set_height(500);
		settings.set_sampling_rate(10);// 10 samples per voxel
		settings.set_ray_termination(0.005f); // 1 - opacity threshold
		settings.set_thread_count(4);
		settings.set_use_octree(true);
		settings.set_filter_settings(new FilterSettings.TrilinearFilterSettings());
		settings.set_view_transform(view_transform);
		settings.set_world_transform(world_transform);
		settings.set_light_transform(new Transform3D());

		// RenderInfo repeats the cube size on each axis; VOXEL_VALUE_RANGE = 100 lies above the 99
		// stored in the cube.
		RenderInfo info = settings.get_render_info();
		info.set_slice_count(CUBE_SIZE);
		info.set_slice_height(CUBE_SIZE);
		info.set_slice_width(CUBE_SIZE);
		info.set_max_voxel_value(VOXEL_VALUE_RANGE);

		return settings;
	}

	@Test
	public void render() throws IOException {
		
		
		
		RenderSettings render_settings = get_render_settings();
		// voxel cube
		VoxelCube voxel_cube = new VoxelCube(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE);
		voxel_cube.set(5, 5, 5, 99);
		voxel_cube.set(4, 5, 5, 99);
		voxel_cube.set(5, 4, 5, 99);
		voxel_cube.set(6, 5, 5, 99);
		voxel_cube.set(5, 6, 5, 99);

		RayCastingRenderer renderer = new RayCastingRenderer(render_settings, voxel_cube);

		BufferedImage bimg = new BufferedImage(render_settings.get_width(),
				render_settings.get_height(), BufferedImage.TYPE_INT_ARGB);

		// getData returns the image's backing array, so whatever render writes lands directly in
		// bimg.
		int[] img_data = ((DataBufferInt) bimg.getRaster().getDataBuffer()).getData();
		renderer.render(img_data, null, null);
	}

}
