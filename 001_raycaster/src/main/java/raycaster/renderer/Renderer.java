package raycaster.renderer;

import javax.vecmath.Color4f;

/**
 * Computes the colour of a sample from the render data into the return colour: RGB, and alpha 1
 * for full strength (the render context multiplies it by the transfer function's opacity); alpha
 * 0 or below adds nothing. The needs_* methods tell the render context which extra values of the
 * sample to compute.
 */
public abstract class Renderer {
	protected final RenderData _render_data;
	protected final Color4f _return_color;

	public Renderer(RenderData render_data, Color4f return_color) {
		_render_data = render_data;
		_return_color = return_color;
	}

	public abstract void calculate_sample_color();

	public boolean needs_normal() {
		return false;
	}

	public boolean needs_curvature() {
		return false;
	}

	public boolean needs_contour_threshold() {
		return false;
	}

	public boolean needs_gradient_length() {
		return false;
	}

	public boolean needs_ray_surface_product() {
		return false;
	}

	public boolean needs_sample_point() {
		return false;
	}
}
