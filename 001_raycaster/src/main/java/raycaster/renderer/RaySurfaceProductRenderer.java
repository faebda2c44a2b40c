package raycaster.renderer;

import javax.vecmath.Color4f;

/**
 * Shows |ray · normal| as grey: black at silhouettes, white facing the viewer.
 */
public final class RaySurfaceProductRenderer extends Renderer {

	public RaySurfaceProductRenderer(RenderData render_data, Color4f return_color) {
		super(render_data, return_color);
	}

	public void calculate_sample_color() {
		float grey = Math.abs(_render_data.ray_surface_product);
		_return_color.set(grey, grey, grey, 1);
	}

	public boolean needs_ray_surface_product() {
		return true;
	}
}
