package main.view3d;

import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

import main.view3d.LightModel.LightType;

/**
 * The ray caster's model of the 3D view's lights: one link per active light, chained. Light
 * directions are in the frame of the light group; Blinn-Phong shading.
 */
public class Shader {

	private final LightType _type;
	private final Color3f _color;
	// unit vector from the surface towards the light
	private final Vector3f _to_light = new Vector3f();
	private final Vector3f _halfway = new Vector3f();
	protected final Shader _next;

	/**
	 * direction: from the light to its focus.
	 */
	public Shader(LightType type, Color3f color, Vector3f direction, Shader next) {
		_type = type;
		_color = new Color3f(color);
		_to_light.negate(direction);
		if (_to_light.lengthSquared() > 0)
			_to_light.normalize();
		_next = next;
	}

	/**
	 * A copy of the whole chain, sharing nothing that changes; null for null.
	 */
	public static Shader copy_all(Shader chain) {
		if (chain == null)
			return null;
		Shader copy = new Shader(chain._type, chain._color, new Vector3f(), copy_all(chain._next));
		copy._to_light.set(chain._to_light);
		return copy;
	}

	/**
	 * Computes each link's halfway vector for rays of direction view_dir (unit, away from the
	 * eye).
	 */
	public static void calculate_halfway_all(Shader chain, Vector3f view_dir) {
		for (Shader s = chain; s != null; s = s._next) {
			s._halfway.sub(s._to_light, view_dir);
			if (s._halfway.lengthSquared() > 0)
				s._halfway.normalize();
		}
	}

	/**
	 * out = base lit by every light of the chain: ka for the ambient part, kd for the diffuse
	 * and ks with the exponent for the specular part; normal is a unit gradient, pointing into
	 * denser matter, so a surface is lit on the side against it. Alpha is kept.
	 */
	public static void shade_all(Shader chain, Vector3f normal, Color4f base, float ka, float kd, float ks,
			float exponent, Color4f out) {
		float r = ka * base.x, g = ka * base.y, b = ka * base.z;
		for (Shader s = chain; s != null; s = s._next) {
			if (s._type == LightType.ambient) {
				r += ka * s._color.x * base.x;
				g += ka * s._color.y * base.y;
				b += ka * s._color.z * base.z;
				continue;
			}
			float diffuse = kd * Math.max(0, -normal.dot(s._to_light));
			float specular = ks * (float) Math.pow(Math.max(0, -normal.dot(s._halfway)), exponent);
			r += s._color.x * (diffuse * base.x + specular);
			g += s._color.y * (diffuse * base.y + specular);
			b += s._color.z * (diffuse * base.z + specular);
		}
		out.set(Math.min(r, 1), Math.min(g, 1), Math.min(b, 1), base.w);
	}
}
