package raycaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Segment;
import main.view3d.Shader;

import misc.Interpolation;
import misc.grid.RegularGrid3i;

import org.apache.log4j.Logger;

import raycaster.filter.ReconstructionFilter;
import raycaster.gradients.GradientData;
import raycaster.gradients.Gradients;
import raycaster.renderer.RenderData;
import raycaster.renderer.Renderer;
import raycaster.renderer.RendererFactory;
import raycaster.settings.ControlPoint;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Per-thread sampling state for rays. Scratch vectors and render data are overwritten on every
 * sample, so one instance must not be shared between threads.
 */
public final class RenderContext {
	private final static Logger logger = Logger.getLogger(RenderContext.class);

	/**
	 * A sample counts as inside a segment when its filtered score is at least 0.5.
	 */
	private final static float SEGMENT_SCORE_THRESHOLD = 0.5f;
	
	private final RenderSettings _render_settings;
	private final SegmentSettings _segment_settings;
	private final SegmentSetting[] _segment_settings_array;
	private final RenderData _render_data;

	private final Segment[] _segments;
	private final SegmentTfMerger _segment_merger;
	private final Renderer[] _renderers;
	private final boolean _renderers_need_ray_surface_product;
	private final boolean _renderers_need_gradient_length;
	private final boolean _renderers_need_sample_point;
	private final boolean _renderers_need_curvature;
	private final boolean _renderers_need_contour_theshold;
	private final float[][] _opacity_tables;
	private final boolean _illustrative_transparency;
	private final float _contour_thickness;
	
	private final float _sample_dist;
	private final float _alpha_cap;
	private final RegularGrid3i _voxel_cube;
	private final Transform3D _light_transform;
	private final Transform3D _world_transform;
	private final LightingSettings _lighting;
	
	private final Gradients _gradients;
	private GradientData _gradient_data;
	private final ReconstructionFilter _filter;

	// This is the chain of shaders used for lighting
	private final Shader _shader_chain;

	// Components for per-sample calculation
	private final Point3f _sample_point, _prev_sample_point;
	private final Vector3f _normal, _prev_normal;
	private float _gradient_length;
	
	// for accurate surface calculation
	private final Vector3f _tmp_normal;
	private final Vector3f _segment_normal;

	// used to combine the segment color (cached for performance)
	private final Color4f _sample_color;
	private final Color4f[] _render_tmp_colors;

	// gradient vectors (cached for performance)
	private final Vector3f[] _grads;

	// this is the opacity factor
	private float _opacity_factor;
	
	// curvature and threshold
	private float _curvature, _pre_contour_threshold, _contour_threshold;

	// cached for performance
	private final Point3f _bisection_point;

	// cached for performance
	private final Vector3f ray_dir;

	public RenderContext(RenderSettings render_settings, RegularGrid3i vc) {
		final int max_voxel_value = render_settings.get_render_info().get_max_voxel_value();
		
		_render_data = new RenderData();
		_sample_point = new Point3f();
		_prev_sample_point = new Point3f();

		_normal = new Vector3f();
		_prev_normal = new Vector3f();
		_tmp_normal = new Vector3f();
		_segment_normal = new Vector3f();
		_sample_color = new Color4f();

		_grads = new Vector3f[8];
		_bisection_point = new Point3f();
		ray_dir = new Vector3f();
		_render_settings = render_settings;
		_segment_settings = _render_settings.get_segment_settings();
		_segment_merger = _segment_settings.get_segment_tf_merge_mode();
		_lighting = _render_settings.get_lighting_settings();
		// Each context works on its own shader chain, whose parameters are updated per interval in
		// render_interval.
		_shader_chain = Shader.copy_all(_lighting.shader_chain());
		_illustrative_transparency = _render_settings.is_use_transparency();
		_contour_thickness = _render_settings.get_contour_thickness();
		_sample_dist = 1.0f / _render_settings.get_sampling_rate();
		// For example, a ray termination of 0.05 gives a cap of 0.95; sampling stops once
		// accumulated alpha exceeds it.
		_alpha_cap = 1.0f - _render_settings.get_ray_termination();
		_voxel_cube = vc;

		final RendererFactory renderer_factory = new RendererFactory(_render_settings, _render_data, _shader_chain);
		final List<TransferFunctionSetting> tf_list = new ArrayList<TransferFunctionSetting>(_segment_settings.get_segment_count()+1);
		
		
		for(SegmentSetting seg_setting : _segment_settings)
			tf_list.add(seg_setting.get_transfer_function());
		
		final int number_of_segments = tf_list.size();
		
		_segment_settings_array = new SegmentSetting[number_of_segments];
		_segment_settings.get_segments().toArray(_segment_settings_array);

		_renderers = new Renderer[number_of_segments];
		_opacity_tables = new float[number_of_segments][];
		_render_tmp_colors = new Color4f[number_of_segments];
		// Index 0 of the settings is the all-voxels entry and has no segment, so renderer i maps
		// to segment i-1. At least one segment setting is required, or this size is negative.
		_segments = new Segment[number_of_segments-1];

		for(int i=0; i<_segments.length; i++) {
			_segments[i] = _segment_settings.get_segments().get(i+1).segment();
		}
		
		for(int i=0; i<number_of_segments; i++) {
			_render_tmp_colors[i] = new Color4f();
			final TransferFunctionSetting tf_setting = tf_list.get(i);
			
			// create opacity table
			final float[] opacity_table = create_opacity_table(tf_setting, max_voxel_value);
			_opacity_tables[i] = opacity_table;
			
			_renderers[i] = renderer_factory.create(tf_setting, opacity_table, _render_tmp_colors[i]);
		}

		boolean renderers_need_contour_theshold = false;
		boolean renderers_need_curvature = false;
		boolean renderers_need_gradient_length = false;
		boolean renderers_need_ray_surface_product = false;
		boolean renderers_need_sample_point = false;
		
		// The flags are ORed over all renderers so that per-sample extras are computed only when
		// some renderer uses them.
		for(Renderer r : _renderers) {
			renderers_need_contour_theshold |= r.needs_contour_threshold();
			renderers_need_curvature |= r.needs_curvature();
			renderers_need_gradient_length |= r.needs_gradient_length();
			renderers_need_ray_surface_product |= r.needs_ray_surface_product();
			renderers_need_sample_point |= r.needs_sample_point();
		}
		
		_renderers_need_contour_theshold = renderers_need_contour_theshold;
		_renderers_need_curvature = renderers_need_curvature;
		_renderers_need_gradient_length = renderers_need_gradient_length;
		_renderers_need_ray_surface_product = renderers_need_ray_surface_product;
		_renderers_need_sample_point = renderers_need_sample_point;

		_light_transform = render_settings.get_light_transform();
		_world_transform = render_settings.get_world_transform();
		_gradients = Gradients.get_instance(_render_settings.get_lighting_settings().get_gradient_settings(), 
				_voxel_cube, max_voxel_value+1);
		// Fetched lazily on the first render_interval call.
		_gradient_data = null;

		for(int i=0; i<_grads.length; i++)
			_grads[i] = new Vector3f();
		
		_filter = render_settings.get_filter_settings().new_filter(_voxel_cube, max_voxel_value);
	}

	private float[] create_opacity_table(TransferFunctionSetting transfer_function,
			int max_voxel_value) {
		// Indexed by integer intensity 0..max_voxel_value. Intensities below the first control
		// point, and above the last control point's intensity, stay 0.
		final float[] opacity_table = new float[max_voxel_value+1];
		
		// TODO: check order of control points
		Iterator<ControlPoint> map_iter = transfer_function.get_control_points().iterator();

		// With fewer than two control points, the table stays all zero.
		if(map_iter.hasNext()) {
			ControlPoint right = map_iter.next();

			while(map_iter.hasNext()) {
				final ControlPoint left = right;
				right = map_iter.next();

				// Control points are used in iteration order; a pair whose right intensity is below
				// the left one fills nothing. Both ends are included.
				for(int i = left.get_intensity(); i <= right.get_intensity(); i++) {
					float opacity = Interpolation.linear(i,
							left.get_intensity(),
							right.get_intensity(),
							left.get_opacity(),
							right.get_opacity());

					// Same step correction as the color table: opacity 0.5 with d=0.5 becomes
					// about 0.293.
					opacity_table[i] = (float) (1.0 - Math.pow((1.0f-opacity), _sample_dist));
				}
			}
		}

		return opacity_table;        
	}

	// samples the ray on the interval [t_min, t_max] and accumulates the color;
	// returns true if the alpha cap was reached
	public final boolean render_interval(final Ray ray, final float t_min, final float t_max, final Color4f accumulated_color) {
		// gradient data is fetched once and cached
		if(_gradient_data==null)
			_gradient_data = _gradients.get_data();

		// A zero previous normal makes the first sample's curvature 0.
		_prev_normal.set(0,0,0);
		// Samples fall on multiples of the sample distance, so split intervals of one ray share
		// the same t lattice.
		float t = next_sampel_t(t_min, _sample_dist);
		
		// update shader parameters for fast component calculation
		_tmp_normal.set(ray.get_dir());
		_light_transform.transform(_tmp_normal);
		_tmp_normal.normalize();
		// The ray direction is constant along the ray, so halfway vectors are computed once per
		// interval.
		Shader.calculate_halfway_all(_shader_chain, _tmp_normal);
		
		// Equality with the cap keeps sampling; only exceeding it stops the loop.
		while(t < t_max && accumulated_color.w <= _alpha_cap) {
			ray.eval(t, _sample_point);
			
			float intensity = _filter.sample(_sample_point, _voxel_cube, _gradient_data, _normal);
			
			// Taken before the world transform and normalization, so this is the raw gradient
			// magnitude.
			if(_renderers_need_gradient_length)
				_gradient_length = _normal.length();
			
			ray_dir.set(ray.get_dir());
			_world_transform.transform(ray_dir);
			ray_dir.normalize();
			_world_transform.transform(_normal);

			// A zero gradient is replaced by the view direction, so the normalize below never
			// divides by zero.
			if(_normal.x==0 && _normal.y==0 && _normal.z==0)
				_normal.set(ray_dir);
			
			_normal.normalize();
			
			// Must follow the updates of _normal and ray_dir, because it reads both.
			set_render_data(intensity);
			
			/*
			 * Calculate the sample color of the first renderer (all voxels),
			 * then the contribution of every segment.
			 */
			calculate_sample_color_contribution(0);

			// Renderer i, segment i-1 and settings entry i all describe the same segment.
			for(int i=1; i<_renderers.length; i++) {
				final int segment_index = i - 1;
				final Segment current_segment = _segments[segment_index];
				final SegmentSetting segment_setting = _segment_settings_array[i];
				final float segment_score = calculate_segment_score_and_normal(current_segment, _sample_point);
				
				// only render samples within segment we want to render
				// if the segment strategy is set to not render the backplane, and we leave a segment,
				// we doesn't care anymore
				final boolean surface_traversed = ray.has_traversed_segment_surface(segment_index);
				
				if(segment_score >= SEGMENT_SCORE_THRESHOLD || surface_traversed) {
					// inside a segment -- compute color contribution
					final boolean accurate_surface_detection = _segment_settings.get_use_accurate_surface_detection();
					final boolean is_direct_surface_voxel =
							(ray.has_traversed_segment_surface(segment_index) || surface_traversed) && accurate_surface_detection;
					final boolean is_surface_voxel = is_surface_voxel(segment_score) && !accurate_surface_detection && !surface_traversed;
					
                    // if we have a surface found (accurate or simple surface detection) 
					if(is_surface_voxel || is_direct_surface_voxel) {
						/*
						 * If we enter a segment and accurate surface detection was activated
						 * we need to calculate an approx of the intersection:
						 * 
						 * - use accurate surface detection if we are _inside_ a segment
						 * - use gradient if we 'jump' directly into a segment 
						 */
						if(is_direct_surface_voxel) {
							// Fills _bisection_point and overwrites _segment_normal; the normal
							// merger below recomputes _segment_normal afterwards.
							aprox_intersection(current_segment, _bisection_point);
							_filter.sample(_bisection_point, _voxel_cube, _gradient_data, _tmp_normal);
							_world_transform.transform(_tmp_normal);
							_tmp_normal.normalize();
						}
						
						final SegmentNormalMerger normal_merger = segment_setting.get_segment_normal_merger();
						
						// use the gradient of the segment or world normal depending on if accurate is used
						if(_segment_settings.get_use_accurate_surface_detection())
							normal_merger.calculate(_tmp_normal, _segment_normal);
						else
							normal_merger.calculate(_normal, _segment_normal);
						
						_render_data.nx = _segment_normal.x;
						_render_data.ny = _segment_normal.y;
						_render_data.nz = _segment_normal.z;
						calculate_sample_color_contribution(i);
						final float surface_opacity = segment_setting.get_surface_opacity();
						
						// A renderer cleared to w = -1 keeps that marker; surface opacity only
						// replaces alpha on a renderer that is still contributing.
						if(surface_opacity > 0 && _render_tmp_colors[i].w >= 0)
							_render_tmp_colors[i].w = surface_opacity;
					} else {
						// if we only have a surface rendering mode and we are not in
						// a surface voxel, we can ignore the current segment/renderer
						if(segment_setting.is_surface_rendering())
							clean_up_renderer_color(i);
						else {
							_render_data.nx = _normal.x;
							_render_data.ny = _normal.y;
							_render_data.nz = _normal.z;
							calculate_sample_color_contribution(i);
						}
					}
					
					// The inside flag is set only by a real score hit, not by a surface traversal
					// alone.
					if(segment_score >= SEGMENT_SCORE_THRESHOLD)
						ray.set_inside_segment(segment_index);
				} else {
					// outside a segment -- treat it as transparent
					clean_up_renderer_color(i);
					if(segment_setting.is_show_backplane())
						ray.set_outside_segment(segment_index);
				}
			}

			_sample_color.set(0,0,0,0);
			_segment_merger.calculate(_sample_color, _render_tmp_colors);
			addAlphaWeighted(accumulated_color);
			t += _sample_dist;
			// The previous normal and point feed the next sample's curvature and the bisection's
			// outside endpoint.
			_prev_normal.set(_normal);
			_prev_sample_point.set(_sample_point);
		}

		if(accumulated_color.w > _alpha_cap) // if we hit alpha cap return true, we did
			return true;
		else
			return false;
	}

	/**
	 * w = -1 marks this renderer as contributing nothing for this sample.
	 */
	private void clean_up_renderer_color(int renderer_index) {
		_render_tmp_colors[renderer_index].w = -1;
	}

	private void set_render_data(float density) {
        _render_data.intensity = density;
    	_render_data.nx = _normal.x;
    	_render_data.ny = _normal.y;
    	_render_data.nz = _normal.z;
    	_render_data.gradient_length = _gradient_length;

        if (_renderers_need_ray_surface_product)
            _render_data.ray_surface_product = _normal.dot(ray_dir);

        if (_renderers_need_sample_point)
            _render_data.sample_point.set(_sample_point);

        if (_renderers_need_curvature || _renderers_need_contour_theshold) {
            if (_normal.lengthSquared() == 0 || _prev_normal.lengthSquared() == 0)
                _curvature = 0;
            else
                _curvature = _normal.angle(_prev_normal) / _sample_dist;

            _render_data.curvature = _curvature;
        }

        if (_renderers_need_contour_theshold) {
        	// Clamping keeps k = thickness*curvature at or below 1, so k(2-k) lies in [0,1] for
        	// non-negative values; thickness 0.5 and curvature 1 give k=0.5, 0.75 and a threshold
        	// of about 0.866.
        	if(_curvature > 1/_contour_thickness)
        		_curvature = 1/_contour_thickness;
        	
        	_pre_contour_threshold = _contour_thickness * _curvature * (2 - _contour_thickness * _curvature);
        	
        	// When the value is negative, the previous threshold is kept and only a warning is
        	// logged.
        	if(_pre_contour_threshold >= 0.0f)
        		_contour_threshold = (float) Math.sqrt(_pre_contour_threshold);
        	else {
        		logger.warn(">>>>>>>>>>>>>>>>>>>>Failed contour-threshold calculation");
        		logger.warn("curvature: "+_curvature+", pre-thresh: "+_pre_contour_threshold+", x:"+_normal.x+", y:"+_normal.y);
        		logger.warn("ray_surface_prod: "+_normal.dot(ray_dir));
        	}
            _render_data.contour_threshold = _contour_threshold;
        }
    }
    
    private void calculate_sample_color_contribution(int renderer_index) {
		// Truncated to index the opacity table, so it must lie in 0..max_voxel_value.
		final int intensity = (int) _render_data.intensity;
		final Renderer renderer = _renderers[renderer_index];
		
		if(renderer.needs_normal()) {
			if(_render_data.nx == 0 && _render_data.ny == 0 && _render_data.nz == 0) {
				/*
				 * if this renderer needs a normal and we calculated one,
				 * that is zero, then we clean up this renderer color computation
				 * as we do no longer render surfaces, as we have non fallback for zero normal
				 */
				clean_up_renderer_color(renderer_index);
				return;
			}
		}
		
		renderer.calculate_sample_color();
		
		if (_illustrative_transparency) {
			// The exponent is 0.5 plus how far |ray·normal| exceeds the contour threshold. Opacity
			// 0.25 becomes 0.5 with exponent 0.5 and 0.125 with exponent 1.5.
			_opacity_factor = (float)Math.pow(
					_opacity_tables[renderer_index][intensity],
                    (0.5 + Math.max(0, Math.abs(_render_data.ray_surface_product) - _render_data.contour_threshold)));
        } else
            _opacity_factor = _opacity_tables[renderer_index][intensity];
		
		final Color4f _tmp_color = _render_tmp_colors[renderer_index];
		_tmp_color.w *= _opacity_factor;
    }
	
	private final float calculate_segment_score_and_normal(final Segment segment,
			final Point3f point) {
		// Side effect: the filter writes the segment gradient into _segment_normal, which callers
		// read after this returns.
		float score = _filter.sample(point, segment.get_bc(), _gradient_data, _segment_normal);

		// The normal is transformed only when it is not zero.
		if(_segment_normal.x != 0 || _segment_normal.y != 0 || _segment_normal.z != 0) {
			_world_transform.transform(_segment_normal);
			_segment_normal.normalize();
		}
		
		return score;
	}
	
	private static final float pow_aprox(float x, float n) {
		return x / (n - n*x + x);
	}

	private static float next_sampel_t(float start, float sample_dist) {
		// Truncation followed by a step up gives the first lattice point at or after start; start
		// 1.3 with d 0.5 gives 1.0, which is raised to 1.5.
		float ret = ((int)(start/sample_dist))*sample_dist;
		if(ret < start)
			ret += sample_dist;
		
		return ret;
	}

	private void addAlphaWeighted(Color4f acc) {
		// Samples with w <= 0, including cleared renderers, add nothing.
		if( _sample_color.w > 0) {
			// Front-to-back compositing weighted by the remaining transparency; acc.w 0.6 and
			// sample w 0.5 give fac 0.2 and a new acc.w of 0.8.
			float fac = _sample_color.w*(1.0f-acc.w);
			acc.x += _sample_color.x*fac;
			acc.y += _sample_color.y*fac;
			acc.z += _sample_color.z*fac;
			acc.w += fac;
		}
	}
	
	// performs a bisection to find the approx intersection
	private final void aprox_intersection(Segment segment, Point3f bisec_point) {
		final Point3f inside_point, outside_point;

		// The current sample is tested; the previous sample is taken as the opposite side of the
		// surface.
		if(calculate_segment_score_and_normal(segment, _sample_point) >= SEGMENT_SCORE_THRESHOLD) {
			inside_point = _sample_point;
			outside_point = _prev_sample_point;
		} else {
			inside_point = _prev_sample_point;
			outside_point = _sample_point;
		}
		
		// t runs from the outside point (0) to the inside point (1). The search starts at the
		// midpoint and the step halves each round: 0.25, 0.125 and so on.
		float bisec_t = 0.5f, bisec_dt = 0.25f;
		
		final int max_loops = _render_settings.get_tmp_settings().get_bisec_steps();
		final float bisec_threshold = 0.0001f;
		
		// bisection on score
		float bisec_score = 0.0f;
		
		for(int i = 0;  i < max_loops; i++) {
			bisec_point.interpolate(outside_point, inside_point, bisec_t);
			bisec_score = calculate_segment_score_and_normal(segment, bisec_point);
			
			// Stops once the score is within 0.0001 of the threshold; otherwise bisec_point keeps
			// the last evaluated position after max_loops rounds.
			if(bisec_score > SEGMENT_SCORE_THRESHOLD) {
				if((bisec_score - SEGMENT_SCORE_THRESHOLD) < bisec_threshold)
					return;
				else
					bisec_t -= bisec_dt;
			} else {
				if((SEGMENT_SCORE_THRESHOLD - bisec_score) < bisec_threshold)
					return;
				else
					bisec_t += bisec_dt;
			}
			
			bisec_dt *= 0.5f;
		}
	}

	public final SegmentSettings get_segment_settings() {
		return _segment_settings;
	}
	
	private boolean is_surface_voxel(float segment_score) {
		return _segment_normal.x != 0 || _segment_normal.y != 0 || _segment_normal.z != 0;
	}
}
