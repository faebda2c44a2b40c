/*
 * Colours each sample as an opaque grey equal to its curvature times the contour thickness, so the
 * image shows curvature directly.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.settings.RenderSettings;

public final class CurvatureRenderer extends Renderer {

    private final float _contour_thickness;

    public CurvatureRenderer(RenderData render_data,
                             RenderSettings render_settings,
                             Color4f return_color) {
        super(render_data, return_color);

        _contour_thickness = render_settings.get_contour_thickness();
    }

    public void calculate_sample_color() {
        // With a thickness of 0 or less the return colour is left untouched; for example,
        // curvature 0.25 and thickness 2 give grey 0.5 with alpha 1.
        if (_contour_thickness > 0) {
            _return_color.x = _render_data.curvature * _contour_thickness;
            _return_color.y = _render_data.curvature * _contour_thickness;
            _return_color.z = _render_data.curvature * _contour_thickness;
            _return_color.w = 1;
        }
    }

    /**
     * Declares that this renderer reads _render_data.curvature.
     */
    public boolean needs_curvature() {
        return true;
    }
}
