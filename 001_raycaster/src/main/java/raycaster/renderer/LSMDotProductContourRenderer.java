/*
 * Uses the same lit sphere map lookup as the curvature contour variant, but with a fixed contour
 * test: the contour thickness from RenderSettings is compared against the absolute ray-surface
 * product. Grazing samples get the contour colour, and all others are blended into the two maps
 * that bracket their intensity.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

public final class LSMDotProductContourRenderer extends LSMRenderer {

    private LitSphereMap _left_map;
    private LitSphereMap _right_map;
    private final Color4f _contour_color;

    /**
     * Used directly as the cutoff on the absolute ray-surface product; for example, 0.2 makes
     * every sample with a product between -0.2 and 0.2 a contour.
     */
    private final float _contour_thickness;
    private float _ray_surface_product_abs;

    public LSMDotProductContourRenderer(RenderData render_data,
                                        RenderSettings render_settings,
                                        TransferFunctionSetting transfer_function,
                                        Color4f return_color)
    {
        super(render_data, render_settings, transfer_function, return_color);

        _contour_color = render_settings.get_contour_color();
        _contour_thickness = render_settings.get_contour_thickness();
    }

    /**
     * Clears to transparent black first, so a missing map on either side leaves the sample empty.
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
        
        // No blending between contour and main color
        _ray_surface_product_abs = _render_data.ray_surface_product;
        if (_ray_surface_product_abs < 0) {
            _ray_surface_product_abs = -_ray_surface_product_abs;
        }

        // With a thickness of 0, only samples whose product is exactly 0 become contour.
        if (_ray_surface_product_abs <= _contour_thickness) {
           _return_color.set(_contour_color);
        } else {
            // The weight is 0 at the left map's intensity and 1 at the right's; for example,
            // intensity 7.25 between maps at 7 and 8 gives 0.25 to the right map and 0.75 to the
            // left.
            float weight = (_render_data.intensity - _left_map.get_intensity()) /
                           (_right_map.get_intensity() - _left_map.get_intensity());
            _left_map.addSampleWeighted(_render_data.nx, _render_data.ny, 1-weight);
            _right_map.addSampleWeighted(_render_data.nx, _render_data.ny, weight);
        }
    }

    /**
     * Declares that ray_surface_product must be filled in.
     */
    public boolean needs_ray_surface_product() {
        return true;
    }
}
