package raycaster.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

import main.view3d.Shader;

import misc.Interpolation;

import raycaster.settings.ControlPoint;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * The transfer function's colour at the intensity, lit (when lighting is on) by the 3D view's
 * lights, or without them by one light along the light direction, with Blinn-Phong shading.
 */
public final class PhongShadingRenderer extends Renderer {
	private final Color4f[] _colors;
	private final float[] _opacity_table;
	private final Shader _shader_chain;
	private final LightingSettings _lighting;
	// from the world space of the normals to the space of the lights and of the view direction
	private final Transform3D _world_to_light = new Transform3D();
	private final Vector3f _normal = new Vector3f();
	private final Vector3f _light = new Vector3f();
	private final Vector3f _halfway = new Vector3f();

	public PhongShadingRenderer(RenderData render_data, RenderSettings render_settings,
			TransferFunctionSetting transfer_function, float[] opacity_table, Color4f return_color, Shader shader_chain) {
		super(render_data, return_color);
		_opacity_table = opacity_table;
		_shader_chain = shader_chain;
		_lighting = render_settings.get_lighting_settings();
		_world_to_light.invert(render_settings.get_world_transform());
		_world_to_light.mul(render_settings.get_light_transform(), _world_to_light);
		_colors = new Color4f[opacity_table.length];
		for (int i = 0; i < _colors.length; i++)
			_colors[i] = new Color4f();
		// linear between the control points, both ends included; a single point sets its own
		ControlPoint prev = null;
		for (ControlPoint next : transfer_function) {
			ControlPoint from = prev == null ? next : prev;
			for (int i = Math.max(from.get_intensity(), 0); i <= Math.min(next.get_intensity(), _colors.length - 1); i++)
				_colors[i].interpolate(from.get_color(), next.get_color(), i == next.get_intensity() ? 1f
						: Interpolation.linear(i, from.get_intensity(), next.get_intensity(), 0f, 1f));
			prev = next;
		}
		// the light of the plain Blinn-Phong shading and its halfway vector to a viewer along z
		_light.negate(_lighting.get_light_direction());
		_light.normalize();
		_halfway.set(_light.x, _light.y, _light.z + 1);
		_halfway.normalize();
	}

	public void calculate_sample_color() {
		int i = (int) _render_data.intensity;
		if (_opacity_table[i] == 0) {
			_return_color.w = 0;
			return;
		}
		Color4f base = _colors[i];
		if (!_lighting.get_use_lighting()) {
			_return_color.set(base);
		} else {
			_normal.set(_render_data.nx, _render_data.ny, _render_data.nz);
			_world_to_light.transform(_normal);
			_normal.normalize();
			if (_shader_chain != null) {
				Shader.shade_all(_shader_chain, _normal, base, _lighting.get_ambient(), _lighting.get_diffuse(),
						_lighting.get_specular(), _lighting.get_specular_exponent(), _return_color);
			} else {
				float diffuse = _lighting.get_diffuse() * Math.max(0, -_normal.dot(_light));
				float specular = _lighting.get_specular()
						* (float) Math.pow(Math.max(0, -_normal.dot(_halfway)), _lighting.get_specular_exponent());
				float shade = _lighting.get_ambient() + diffuse;
				_return_color.set(Math.min(1, shade * base.x + specular), Math.min(1, shade * base.y + specular),
						Math.min(1, shade * base.z + specular), 1);
			}
		}
		_return_color.w = 1;
	}

	public boolean needs_normal() {
		return true;
	}
}
