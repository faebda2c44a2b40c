package main.view3d;

import java.awt.Color;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Message;

import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * One light of the 3D view. Its options are kept per light in Settings, so the editor widgets
 * follow them; every change is told to the observers. The light shines from its position (in
 * the frame of the light group) at its focus. A tracing light ("follow focus") keeps its focus in
 * the rotating data frame, so its direction follows the rotation of the scene.
 */
public class LightModel extends YObservable implements SettingsOwner {

	public enum LightType { point, spot, directional, ambient }

	public static final String OPT_TYPE = Settings.register_enum_opt(LightModel.class, "type", "Kind of light", LightType.directional);
	public static final String OPT_IS_ACTIVE = Settings.register_bool_opt(LightModel.class, "Light on", "Switches the light on or off", true);
	public static final String OPT_SHOW_MARKER = Settings.register_bool_opt(LightModel.class, "Show marker", "Shows the light's marker in the 3D view", false);
	public static final String OPT_IS_TRACING = Settings.register_bool_opt(LightModel.class, "Follow focus", "The light's direction follows the rotation of the scene", false);
	public static final String OPT_COLOR = Settings.register_color_opt(LightModel.class, "color", "Colour of the light", Color.white);
	public static final String OPT_CONE_SPREAD = Settings.register_double_opt(LightModel.class, "spread angle", "Half angle of a spot light's cone (radians)", 0.5);
	public static final String OPT_CONE_CONCENTRATION = Settings.register_double_opt(LightModel.class, "concentration", "Concentration of a spot light (0 to 128)", 10.0);
	public static final String OPT_POS_X = Settings.register_double_opt(LightModel.class, "position x", "Position of the light", 0.0);
	public static final String OPT_POS_Y = Settings.register_double_opt(LightModel.class, "position y", "Position of the light", 0.0);
	public static final String OPT_POS_Z = Settings.register_double_opt(LightModel.class, "position z", "Position of the light", 2.0);

	public static final int M_TYPE_CHANGED = Message.register_message("LightModel Type Changed");
	public static final int M_TRACING_CHANGED = Message.register_message("LightModel Tracing Changed");
	public static final int M_MARKER_VISIBILITY = Message.register_message("LightModel Marker Visibility");
	public static final int M_LIGHT_CHANGED = Message.register_message("LightModel Changed");

	private final String _name;
	private final Point3f _focus = new Point3f();
	// the tracing state the focus was stored for: true means the data frame
	private boolean _focus_tracing = false;

	/**
	 * A default light: directional, from (0, 0, 2) at the centre.
	 */
	public LightModel(String name) {
		_name = name;
		Settings.register_owner(this);
	}

	/**
	 * A copy of template under another name.
	 */
	public LightModel(LightModel template, String name) {
		this(name);
		Settings.set_enum_option(this, OPT_TYPE, template.get_type());
		for (String opt : new String[] { OPT_IS_ACTIVE, OPT_SHOW_MARKER, OPT_IS_TRACING })
			Settings.set_bool_option(this, opt, Settings.get_bool_option(template, opt));
		Settings.set_color_option(this, OPT_COLOR, Settings.get_color_option(template, OPT_COLOR));
		for (String opt : new String[] { OPT_CONE_SPREAD, OPT_CONE_CONCENTRATION, OPT_POS_X, OPT_POS_Y, OPT_POS_Z })
			Settings.set_double_option(this, opt, Settings.get_double_option(template, opt));
		_focus.set(template._focus);
		_focus_tracing = template._focus_tracing;
	}

	public String get_name() {
		return _name;
	}

	public LightType get_type() {
		return (LightType) Settings.get_enum_option(this, OPT_TYPE);
	}

	public boolean is_tracing() {
		return Settings.get_bool_option(this, OPT_IS_TRACING);
	}

	public void set_tracing(boolean tracing) {
		Settings.set_bool_option(this, OPT_IS_TRACING, tracing);
	}

	public boolean is_marker_visible() {
		return Settings.get_bool_option(this, OPT_SHOW_MARKER);
	}

	/**
	 * Whether the focus is stored in the frame the tracing state needs.
	 */
	public boolean is_focus_valid() {
		return _focus_tracing == is_tracing();
	}

	public Point3f get_focus(Point3f out) {
		out.set(_focus);
		return out;
	}

	/**
	 * Stores the focus for the current tracing state.
	 */
	public void set_focus(Point3f p) {
		_focus.set(p);
		_focus_tracing = is_tracing();
		changed(M_LIGHT_CHANGED);
	}

	public Point3f get_position(Point3f out) {
		out.set(Settings.get_double_option(this, OPT_POS_X).floatValue(),
				Settings.get_double_option(this, OPT_POS_Y).floatValue(),
				Settings.get_double_option(this, OPT_POS_Z).floatValue());
		return out;
	}

	public double get_spread() {
		return Settings.get_double_option(this, OPT_CONE_SPREAD);
	}

	/**
	 * f = the focus, mapped by t if given.
	 */
	public void get_focus_transformed(Point3f f, Transform3D t) {
		f.set(_focus);
		if (t != null)
			t.transform(f);
	}

	/**
	 * d = focus (mapped by t if given) - position; its length is the distance to the focus.
	 */
	public void get_direction_transformed(Vector3f d, Transform3D t) {
		Point3f f = new Point3f();
		get_focus_transformed(f, t);
		d.sub(f, get_position(new Point3f()));
	}

	/**
	 * A new Java3D light of this type and state; rotation maps the focus of a tracing light.
	 */
	public Light fiat_lux(Transform3D rotation) {
		Light l;
		switch (get_type()) {
		case ambient:
			l = new AmbientLight();
			break;
		case point:
			l = new PointLight();
			break;
		case spot:
			l = new SpotLight();
			break;
		default:
			l = new DirectionalLight();
		}
		set_light_state(l, rotation);
		return l;
	}

	/**
	 * Sets the capabilities that set_light_state needs on a live light.
	 */
	public static void make_mutable(Light l) {
		l.setCapability(Light.ALLOW_STATE_WRITE);
		l.setCapability(Light.ALLOW_COLOR_WRITE);
		if (l instanceof DirectionalLight)
			l.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
		if (l instanceof PointLight) {
			l.setCapability(PointLight.ALLOW_POSITION_WRITE);
			l.setCapability(PointLight.ALLOW_ATTENUATION_WRITE);
		}
		if (l instanceof SpotLight) {
			l.setCapability(SpotLight.ALLOW_DIRECTION_WRITE);
			l.setCapability(SpotLight.ALLOW_SPREAD_ANGLE_WRITE);
			l.setCapability(SpotLight.ALLOW_CONCENTRATION_WRITE);
		}
	}

	/**
	 * Writes on/off, colour, position, direction, spread and concentration into l.
	 */
	public void set_light_state(Light l, Transform3D focus_transform) {
		l.setEnable(Settings.get_bool_option(this, OPT_IS_ACTIVE));
		l.setColor(new Color3f(Settings.get_color_option(this, OPT_COLOR)));
		Vector3f d = new Vector3f();
		get_direction_transformed(d, focus_transform);
		if (l instanceof DirectionalLight)
			((DirectionalLight) l).setDirection(d);
		if (l instanceof PointLight) {
			((PointLight) l).setPosition(get_position(new Point3f()));
			((PointLight) l).setAttenuation(1, 0, 0);
		}
		if (l instanceof SpotLight) {
			((SpotLight) l).setDirection(d);
			((SpotLight) l).setSpreadAngle((float) get_spread());
			((SpotLight) l).setConcentration(Settings.get_double_option(this, OPT_CONE_CONCENTRATION).floatValue());
		}
	}

	/**
	 * The ray caster's shader for this light, wrapping prev; an inactive light gives prev.
	 */
	public Shader create_shader(Shader prev, Transform3D focus_transform, Transform3D rot) {
		if (!Settings.get_bool_option(this, OPT_IS_ACTIVE))
			return prev;
		Vector3f d = new Vector3f();
		get_direction_transformed(d, focus_transform);
		return new Shader(get_type(), new Color3f(Settings.get_color_option(this, OPT_COLOR)), d, prev);
	}

	private void changed(int message) {
		setChanged();
		notifyObservers(new Message(message, null));
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == OPT_TYPE)
			changed(M_TYPE_CHANGED);
		else if (opt_name == OPT_IS_TRACING)
			changed(M_TRACING_CHANGED);
		else if (opt_name == OPT_SHOW_MARKER)
			changed(M_MARKER_VISIBILITY);
		else
			changed(M_LIGHT_CHANGED);
	}

	@Override
	public String toString() {
		return _name;
	}
}
