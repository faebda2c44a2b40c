package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Lit-sphere rendering: the colour under the normal in the maps of the two control points
 * around the intensity, blended by the position between them.
 */
public final class LSMDefaultRenderer extends LSMRenderer {

	public LSMDefaultRenderer(RenderData render_data, RenderSettings render_settings,
			TransferFunctionSetting transfer_function, Color4f return_color) {
		super(render_data, render_settings, transfer_function, return_color);
	}

	public void calculate_sample_color() {
		blend_maps(_render_data.nx, _render_data.ny);
	}
}
