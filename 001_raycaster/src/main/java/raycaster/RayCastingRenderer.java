/*
 * Renders a voxel grid into an int pixel buffer by casting one ray per pixel across several worker
 * threads. The constructor prepares the data the workers share: the inverted world transform and
 * camera, a shrunken bounding box, a segment octree, an opacity-corrected color table and, when
 * octree use is on, an octree for empty-space skipping. render starts one worker per configured
 * thread and joins them all before returning. Each worker builds its own RenderContext and Ray.
 * Rows are split by stride, so workers write to different slots of the buffer, and each worker
 * checks the volatile stop flag once per row.
 */
package raycaster;

import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

import misc.StopWatch;
import misc.grid.RegularGrid3i;

import raycaster.gui.GuiTransferFunction;
import raycaster.gui.SegmentService;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSettings;

import threads.RSThread;

public final class RayCastingRenderer {
	private final RenderSettings _render_settings;
	private final SegmentSettings _segment_settings;
	
	private final int _width, _height;
	private final float _sample_dist;
	
	private float[] _box_min;
	private float[] _box_max;
	
	private final Color4f[] _color_table;

	// the voxel cube
	private final RegularGrid3i _vc;
	
	// camera and transform from ray space to cube/world space.
	private final Camera _camera;
	private final Transform3D _ray_to_cube_transform;
	
	private final SegmentInfoOctree _segment_opacity;
	private final BinVolumeOctree _bvo;
	
	private final int _thread_count;
	
	/**
	 * Volatile so that workers see a stop_soon call made from another thread without locking.
	 */
	private volatile boolean _stop;
	private final Color4f _background;
	
	public RayCastingRenderer(RenderSettings render_settings, RegularGrid3i voxel_cube) {
		_stop = false;
		_render_settings = render_settings;
		_vc = voxel_cube;
		_width = render_settings.get_width();
		_height = render_settings.get_height();
		_background = new Color4f(render_settings.get_background_color());
		_background.w = 1.0f;
		// Spacing between samples along a ray; a sampling rate of 2 gives 0.5, and the same value
		// drives the alpha correction in make_color_table.
		_sample_dist = 1.0f/_render_settings.get_sampling_rate();
		_ray_to_cube_transform = new Transform3D();

		// init_environment fills _ray_to_cube_transform in place, so that field holds the inverted
		// world transform only after this call.
		_camera = init_environment(_ray_to_cube_transform);
		init_bouding_boxes();
		
		_segment_settings = _render_settings.get_segment_settings();
		
		final int max_intensity_value = _render_settings.get_render_info().get_max_voxel_value();
		StopWatch op_seg_sw = new StopWatch(true);
		_segment_opacity = new SegmentInfoOctree(_vc.get_dim_x(), _vc.get_dim_y(), _vc.get_dim_z(), max_intensity_value, _segment_settings);
		op_seg_sw.stop();
		
		System.out.println("RayCastingRenderer::RayCastingRenderer - Created Segment Opacity Octree in "+op_seg_sw);
		
		// make_color_table reads _segment_settings, so this call must stay after that field is
		// assigned.
		_color_table = make_color_table(max_intensity_value);
		
		if(render_settings.is_use_octree()) {
			StopWatch bvo_gen_sw = new StopWatch(true);
			_bvo = new BinVolumeOctree(_color_table, voxel_cube, _segment_opacity);
			bvo_gen_sw.stop();
			System.out.println("RayCastingRenderer::RayCastingRenderer - Created Bin Visibility Volume on "+bvo_gen_sw);
		} else {
			_bvo = null;
		}

		_thread_count = render_settings.get_thread_count();
	}
	
	public final void stop_soon() {
		_stop = true;
	}
	
	public final void render(int[] pixels, JFrame frame, RSThread starting_thread) {
		if (starting_thread != null) {
			starting_thread.set_progress_min(0);
			// The progress range spans the row indices, and workers add 10 to it at each tenth row
			// they handle.
			starting_thread.set_progress_max(_height-1);
			starting_thread.set_progress_val(0);
		}
		
		RenderThread[] threads = new RenderThread[_thread_count];
		
		for(int i = 0; i < _thread_count; i++)
			threads[i] = new RenderThread(i, pixels, frame, starting_thread);
		
		for(Thread t : threads)
			t.start();
		
		for(Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// sets up the camera; ray_to_cube_transform receives the inverted world transform
	private final Camera init_environment(Transform3D ray_to_cube_transform) {				
		ray_to_cube_transform.set(_render_settings.get_world_transform());
		ray_to_cube_transform.invert();
		
		Transform3D view_transform = new Transform3D();
		view_transform.set(_render_settings.get_view_transform());
		
		Camera camera = new Camera(_width, _height, view_transform, ray_to_cube_transform);
		
		return camera;
	}
	
	/**
	 * Builds the table from the all-voxels segment's transfer function, then rescales each alpha
	 * to the sample spacing. For example, with spacing 0.5 a table alpha of 0.75 becomes
	 * 1-(0.25)^0.5 = 0.5.
	 */
	private final Color4f[] make_color_table(int size) {
		Color4f[] color_table = null;
		final GuiTransferFunction transfer_function = new GuiTransferFunction(
				_segment_settings.get_setting_for_segment(SegmentService.ALL_VOXELS_SEGMENT).get_transfer_function());
		color_table = transfer_function.calculateColorTable(size);
		
		// correct alpha value
		for(Color4f color : color_table)
			color.w = (float)(1.0-Math.pow((1.0f-color.w), _sample_dist));
		
		return color_table;
	}

	private final void init_bouding_boxes() {
		// axis aligned with origin in corner and then offset by floating point error handling distance
		_box_min = new float[]{0, 0, 0};
		_box_max = new float[]{_vc.get_dim_x()-1, _vc.get_dim_y()-1, _vc.get_dim_z()-1};
		
		// Each face moves 2.1 voxels inward. For a dimension of 64 the box runs from 2.1 to 60.9,
		// and for a dimension under about 5.2 the minimum exceeds the maximum.
		final float fp_error_offset = 2.1f;
		for(int i=0; i<3; i++) {
			_box_min[i] += fp_error_offset;
			_box_max[i] -= fp_error_offset;
		}
	}
	
	private final class RenderThread extends Thread {
		final private int _i, _data[];
		final private RSThread _starting_thread;
		final private JFrame _frame;
		
		public RenderThread(int i, int data[], JFrame frame, RSThread starting_thread) {
			_i = i;
			_data = data;
			_starting_thread = starting_thread;
			_frame = frame;
		}
		
		@Override
		public final void run() {
			final Color4f color = new Color4f();
			final Vector3f ray_dir = new Vector3f();
			final Ray.BoxIntersection intersection_result = new Ray.BoxIntersection();
			final RenderContext _render_context = new RenderContext(_render_settings, _vc);
			final RayStrategy ray_strategy = new_ray_strategy();
			final Ray ray = new Ray();
			ray.set_render_context(_render_context);
			ray.set_base(_camera.get_eye_in_world());
			
			// Row y belongs to worker y mod thread_count; with 4 threads, worker 1 renders rows 1,
			// 5, 9 and so on.
			for(int y = _i; y < _height; y += _thread_count) {
				if(_stop)
					break;
				
				// The test is on the absolute row, so a worker reports progress only on rows it
				// owns that are multiples of 10.
				if(y%10 == 0) {
					if(_starting_thread != null)
						_starting_thread.inc_progress_value(10);
					if(_frame != null)
						_frame.repaint();
				}
				
				// starting from top/top-left -- make rays and compute pixels based on them
				for(int x = 0; x < _width; x++) {
					_camera.make_dir(x, y, ray_dir);
					ray.init(ray_dir);
					
					// Rays that miss the box take the background color without any sampling.
					if(ray.box_intersection(_box_min, _box_max, intersection_result)) {
						ray_strategy.cast_ray(ray, intersection_result.get_near(), intersection_result.get_far());
						ray.get_color(color, _background);
					} else {
						color.set(_background);
					}
					
					color.clampMax(1.0f);
					// The buffer is row-major, so pixel (x, y) is stored at x + width*y.
					_data[x + _width*y] = color.get().getRGB();
				}
			}
		}
		
		/**
		 * _bvo is non-null exactly when octree use is on, which is when the skipping strategy is
		 * chosen.
		 */
		private final RayStrategy new_ray_strategy() {
			if(_render_settings.is_use_octree())
				return new EmptySpaceSkipping(_bvo);
			else
				return new SimpleRayStrategy();
		}
	}
	
	/**
	 * Samples the whole near-to-far interval with no skipping.
	 */
	private class SimpleRayStrategy implements RayStrategy {
		@Override
		public void cast_ray(Ray ray, float t_start, float t_stop) { ray.render_interval(t_start, t_stop); }
	}
}
