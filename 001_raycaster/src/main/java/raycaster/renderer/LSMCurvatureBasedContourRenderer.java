/*
 * Renders a sample through the two lit sphere maps that bracket its intensity, or in a flat
 * contour colour where the view ray grazes the surface. The grazing test compares the absolute
 * ray-surface product with the per-sample contour threshold held in the render data.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

public final class LSMCurvatureBasedContourRenderer extends LSMRenderer{

    /**
     * Read from RenderSettings once, at construction.
     */
    private final Color4f _contour_color;

    /**
     * Scratch fields that are reused on every sample instead of locals.
     */
    private LitSphereMap _left_map;
    private LitSphereMap _right_map;
    
    private float _ray_surface_product_abs;

    public LSMCurvatureBasedContourRenderer(RenderData render_data,
                                            RenderSettings render_settings,
                                            TransferFunctionSetting transfer_function,
                                            Color4f return_color)
    {
        super(render_data, render_settings, transfer_function, return_color);

        _contour_color = render_settings.get_contour_color();
    }

    /**
     * Starts from transparent black, so a sample without maps contributes nothing. The map arrays
     * are indexed by the truncated intensity, so the intensity must lie within their length.
     */
    public void calculate_sample_color() {
        _return_color.x = 0;
        _return_color.y = 0;
        _return_color.z = 0;
        _return_color.w = 0;
        int i = (int)_render_data.intensity;

        _left_map = _left_maps[i];
        _right_map = _right_maps[i];
        if (_left_map == null || _right_map == null) {
            return;
        }
        
        
        _ray_surface_product_abs = _render_data.ray_surface_product;
        if (_ray_surface_product_abs < 0) {
            _ray_surface_product_abs = -_ray_surface_product_abs;
        }
        
        // No blending between contour and main color
        if (_ray_surface_product_abs <= _render_data.contour_threshold) {
            _return_color.set(_contour_color);
        } else {
            // The weight runs linearly between the two maps' intensities; for example, intensity
            // 10.5 between maps at 10 and 12 gives weight 0.25, so the left map gets 0.75. In this
            // branch nx and ny are added to the maps instead of being written to _return_color.
            float weight = (_render_data.intensity - _left_map.get_intensity()) /
                           (_right_map.get_intensity() - _left_map.get_intensity());

            _left_map.addSampleWeighted(_render_data.nx, _render_data.ny, 1-weight);
            _right_map.addSampleWeighted(_render_data.nx, _render_data.ny, weight);
        }
    }

    /**
     * Declares that this renderer reads contour_threshold from the render data.
     */
    public boolean needs_contour_threshold() {
        return true;
    }

    public boolean needs_ray_surface_product() {
        return true;
    }
}
