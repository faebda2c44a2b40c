package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Lit-sphere rendering whose contours (|ray · normal| within the curvature based threshold) take
 * the colour of the maps' rim: the normal is read as if it lay in the image plane.
 */
public final class LSMStyleContourRenderer extends LSMRenderer {

	public LSMStyleContourRenderer(RenderData render_data, RenderSettings render_settings,
			TransferFunctionSetting transfer_function, Color4f return_color) {
		super(render_data, render_settings, transfer_function, return_color);
	}

	public void calculate_sample_color() {
		float nx = _render_data.nx, ny = _render_data.ny;
		float length = (float) Math.sqrt(nx * nx + ny * ny);
		if (Math.abs(_render_data.ray_surface_product) <= _render_data.contour_threshold && length > 0)
			blend_maps(nx / length, ny / length);
		else
			blend_maps(nx, ny);
	}

	public boolean needs_contour_threshold() {
		return true;
	}

	public boolean needs_ray_surface_product() {
		return true;
	}
}
