package raycaster.gui;

import javax.vecmath.Color4f;

import main.Message;

import misc.messages.YObservable;

import raycaster.LitSphereMapFile;
import raycaster.settings.ControlPoint;

/**
 * A control point of a transfer function in the editor: intensity, opacity, colour and
 * lit-sphere style. Points are ordered by intensity. A change of colour or style is sent to the
 * observers.
 */
public final class GuiControlPoint extends YObservable implements Comparable<GuiControlPoint> {
	public static final int M_CP_CHANGED = Message.register_message("GuiControlPoint changed");

	private int _intensity;
	private float _opacity;
	private final Color4f _color = new Color4f();
	private StyleImage _style;

	public GuiControlPoint(int intensity, float opacity) {
		_intensity = intensity;
		_opacity = opacity;
	}

	public GuiControlPoint(ControlPoint cp) {
		this(cp.get_intensity(), cp.get_opacity());
		_color.set(cp.get_color());
		String source = cp.get_style_source();
		if (source != null && source.length() > 0)
			_style = new StyleImage(LitSphereMapFile.create(source));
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

	/**
	 * A copy of the colour.
	 */
	public Color4f get_color() {
		return new Color4f(_color);
	}

	public void set_color(Color4f color) {
		_color.set(color);
		changed();
	}

	public StyleImage get_style() {
		return _style;
	}

	public void set_style(StyleImage style) {
		_style = style;
		changed();
	}

	/**
	 * The colour of the style's picture; without a picture the point's own colour.
	 */
	public Color4f get_color_from_style() {
		return _style == null || _style.get_image() == null ? get_color() : _style.get_color();
	}

	public ControlPoint get_settings() {
		ControlPoint cp = new ControlPoint(_intensity, _opacity);
		cp.set_color(_color);
		cp.set_style_source(_style == null ? "" : _style.get_trimmed_path());
		return cp;
	}

	private void changed() {
		setChanged();
		notifyObservers(new Message(M_CP_CHANGED));
	}

	public int compareTo(GuiControlPoint o) {
		return Integer.compare(_intensity, o._intensity);
	}

	public String toString() {
		return _intensity + ":" + _opacity;
	}
}
