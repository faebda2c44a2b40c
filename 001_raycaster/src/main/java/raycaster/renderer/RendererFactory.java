/*
 * Picks the Renderer subclass for a transfer function's render method. All renderers from one
 * factory share the same render data, render settings and shader chain. Each writes into the
 * return colour passed to create, so callers read the sample result from that object.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import main.view3d.Shader;

import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Holds only the state shared by the renderers it creates; each create call builds a new instance.
 */
public class RendererFactory {
    private final RenderSettings _render_settings;
    private final RenderData _render_data;
    private final Shader _shader_chain;

    public RendererFactory(RenderSettings render_settings,
                           RenderData render_data,
                           Shader shader_chain) {

        _render_settings = render_settings;
        _render_data = render_data;
        _shader_chain = shader_chain;
    }

    // factory
    public Renderer create(TransferFunctionSetting transfer_function,
                           float[] opacity_table,
                           Color4f return_color) {
        // Only the Phong renderer receives the opacity table and shader chain, and the normal,
        // ray-surface-product and curvature renderers use the transfer function only for this
        // choice.
        switch (transfer_function.get_render_method()) {

            case PHONG_SHADING:
                return new PhongShadingRenderer(_render_data,
                                                _render_settings,
                                                transfer_function,
                                                opacity_table,
                                                return_color,
                                                _shader_chain);

            case LSM_DEFAULT:
                return new LSMDefaultRenderer(_render_data,
                                              _render_settings,
                                              transfer_function,
                                              return_color);

            case LSM_STYLE_CONTOURS:
                return new LSMStyleContourRenderer(_render_data,
                                                   _render_settings,
                                                   transfer_function,
                                                   return_color);

            // The curvature variant compares against the per-sample threshold in the render data,
            // while the dot-product variant below compares against the contour thickness setting.
            case LSM_CURVATURE_CONTOURS:
                return new LSMCurvatureBasedContourRenderer(_render_data,
                                                            _render_settings,
                                                            transfer_function,
                                                            return_color);

            case LSM_DOT_PRODUCT_CONTOURS:
                return new LSMDotProductContourRenderer(_render_data,
                                                        _render_settings,
                                                        transfer_function,
                                                        return_color);

            case NORMALS:
                return new NormalRenderer(_render_data,
                                          return_color);

            case RAY_SURFACE_PRODUCT:
                return new RaySurfaceProductRenderer(_render_data,
                                                     return_color);

            // Takes render settings for the contour thickness it scales curvature by.
            case CURVATURE:
                return new CurvatureRenderer(_render_data,
                                             _render_settings,
                                             return_color);

            // Any other method gets a renderer built with null render data and a null return
            // colour whose sample step does nothing.
            default:
                return new Renderer(null, null) {
                    public void calculate_sample_color() {}
                };
        }
    }
}
