package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.LitSphereMapFile;
import raycaster.gui.TransferFunctionTab;
import raycaster.settings.ControlPoint;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

import settings.Settings;

/**
 * Base of the lit-sphere renderers: a map for each control point, and for each intensity the maps
 * of the two control points around it (left and right), null outside the points.
 */
public abstract class LSMRenderer extends Renderer {
	protected final LitSphereMap[] _left_maps;
	protected final LitSphereMap[] _right_maps;

	public LSMRenderer(RenderData render_data, RenderSettings render_settings,
			TransferFunctionSetting transfer_function, Color4f return_color) {
		super(render_data, return_color);
		int size = render_settings.get_render_info().get_max_voxel_value() + 1;
		_left_maps = new LitSphereMap[size];
		_right_maps = new LitSphereMap[size];
		int crop = Settings.get_int_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CROP_SIZE);
		LitSphereMap left = null;
		for (ControlPoint cp : transfer_function) {
			String style = cp.get_style_source();
			LitSphereMap right = new LitSphereMap(style.length() == 0 ? null : LitSphereMapFile.create(style),
					cp.get_intensity(), crop, return_color);
			if (left != null)
				for (int i = Math.max(left.get_intensity(), 0); i <= Math.min(right.get_intensity(), size - 1); i++) {
					_left_maps[i] = left;
					_right_maps[i] = right;
				}
			left = right;
		}
	}

	/**
	 * Sets the return colour to the maps' colour under (nx, ny), blended by the intensity's
	 * place between the two control points; transparent where there are no maps.
	 */
	protected final void blend_maps(float nx, float ny) {
		_return_color.set(0, 0, 0, 0);
		int i = (int) _render_data.intensity;
		LitSphereMap left = _left_maps[i], right = _right_maps[i];
		if (left == null || right == null)
			return;
		float weight = (_render_data.intensity - left.get_intensity()) / (right.get_intensity() - left.get_intensity());
		left.addSampleWeighted(nx, ny, 1 - weight);
		right.addSampleWeighted(nx, ny, weight);
	}
}
