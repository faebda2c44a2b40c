package raycaster.settings;

import javax.vecmath.Color4f;

/**
 * One control point of a transfer function: the voxel value it sits at, the opacity there (per
 * unit distance), its colour and the path of its lit-sphere picture ("" for none). A bean, so
 * that it is written to and read from XML.
 */
public final class ControlPoint {
	private int _intensity;
	private float _opacity;
	private final Color4f _color = new Color4f(1, 1, 1, 1);
	private String _style_source = "";

	public ControlPoint() {
	}

	public ControlPoint(int intensity, float opacity) {
		_intensity = intensity;
		_opacity = opacity;
	}

	public int get_intensity() {
		return _intensity;
	}

	public void set_intensity(int intensity) {
		_intensity = intensity;
	}

	public float get_opacity() {
		return _opacity;
	}

	public void set_opacity(float opacity) {
		_opacity = opacity;
	}

	public Color4f get_color() {
		return _color;
	}

	/**
	 * The colour is copied.
	 */
	public void set_color(Color4f color) {
		_color.set(color);
	}

	public String get_style_source() {
		return _style_source;
	}

	public void set_style_source(String style_source) {
		_style_source = style_source == null ? "" : style_source;
	}
}
