package raycaster.renderer;

import javax.vecmath.Point3f;

/**
 * The values of the current sample, shared by all renderers of a render context.
 */
public final class RenderData {
	public float intensity;
	// the unit normal in world space
	public float nx, ny, nz;
	public float gradient_length;
	// normal · ray direction: 0 at silhouettes, ±1 facing the viewer
	public float ray_surface_product;
	public final Point3f sample_point = new Point3f();
	public float curvature;
	public float contour_threshold;
}
