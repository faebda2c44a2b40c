/*
 * Maps each normal component linearly from -1..1 to a colour channel in 0..1 and sets alpha to 1.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import misc.Interpolation;

/**
 * shows normals as colors
 */
public final class NormalRenderer extends Renderer {

    public NormalRenderer(RenderData render_data,
                          Color4f return_color) {
        super(render_data, return_color);
    }

    /**
     * For example, normal (-1, 0, 1) becomes colour (0, 0.5, 1); only nx, ny and nz are read.
     */
    public void calculate_sample_color() {
        _return_color.x = Interpolation.linear(_render_data.nx, -1, 1, 0, 1);
        _return_color.y = Interpolation.linear(_render_data.ny, -1, 1, 0, 1);
        _return_color.z = Interpolation.linear(_render_data.nz, -1, 1, 0, 1);
        _return_color.w = 1;
    }
    
    /**
     * Declares that this renderer reads the normal.
     */
    public boolean needs_normal() {
        return true;
    }
}
