/*
 * Shows the box's 12 edges as a 24-vertex LineArray, inside a Switch under the renderer's group.
 * Each box-changed message rebuilds the coordinates from the box. Visibility and colour come from
 * the options. With auto color on, the colour is the RGB inverse of the 3D view's background,
 * which is why the constructor also listens to Viewport3d's class options.
 */
package renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.vecmath.Color3f;

import main.Message;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

/**
 * The edges of a box (inclusive voxel bounds) in the 3D view, enclosing its voxel cells.
 */
public final class BBoxRenderer3d extends Renderer3d implements SettingsOwner, YObserver {

	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer3d.class, "visible", "Shows the box", true);
	public static final String OPT_AUTO_COLOR = Settings.register_bool_opt(BBoxRenderer3d.class, "auto color",
			"Draws the box in the inverse of the background colour", true);
	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer3d.class, "color",
			"Colour of the box when auto color is off", Color.white);

	private final AxisAlignedBoundingBox _bb;
	private final String _name;
	private final Switch _switch = new Switch();
	/**
	 * Two vertices per edge, paired as LineArray draws them.
	 */
	private final LineArray _lines = new LineArray(24, GeometryArray.COORDINATES);
	private final ColoringAttributes _ca = new ColoringAttributes();

	public BBoxRenderer3d(Viewport3d v3d, int scene_id, AxisAlignedBoundingBox bb, String name) {
		super(v3d, scene_id);
		_bb = bb;
		_name = name;
		Settings.register_owner(this);
		Settings.register_class_listener(Viewport3d.class, this);
		// Java 3D allows these writes after the scene is live only if the capabilities are set
		// first. Without them, the later calls in set_box and set_state would fail.
		_lines.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
		_ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		Appearance ap = new Appearance();
		ap.setColoringAttributes(_ca);
		_switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		_switch.addChild(new Shape3D(_lines, ap));
		get_group().addChild(_switch);
		set_box();
		set_state();
		bb.addObserver(this, "BBoxRenderer3d()");
	}

	private void set_box() {
		int[] lo = _bb.get_min();
		int[] hi = _bb.get_max();
		// 72 floats = 24 vertices × 3 coordinates.
		float[] c = new float[72];
		int n = 0;
		// the 12 edges: 4 along each axis
		for (int axis = 0; axis < 3; axis++)
			for (int k = 0; k < 4; k++)
				for (int end = 0; end < 2; end++)
					for (int i = 0; i < 3; i++) {
						// On the edge's own axis the corner takes end, the next axis takes bit 0
						// of k and the one after takes bit 1. For example, axis 0, k 2, end 1
						// gives the vertex (hi x + 1, lo y, hi z + 1).
						int corner = i == axis ? end : i == (axis + 1) % 3 ? k & 1 : k >> 1;
						// The +1 puts the upper face at the far side of the last voxel, so bounds
						// 0 to 3 span 0 to 4.
						c[n++] = corner == 0 ? lo[i] : hi[i] + 1;
					}
		_lines.setCoordinates(0, c);
	}

	private void set_state() {
		_switch.setWhichChild(Settings.get_bool_option(this, OPT_VISIBLE) ? Switch.CHILD_ALL : Switch.CHILD_NONE);
		Color c = Settings.get_color_option(this, OPT_COLOR);
		if (Settings.get_bool_option(this, OPT_AUTO_COLOR)) {
			Color bg = Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR);
			// A black background (0, 0, 0) gives a white box (255, 255, 255).
			c = new Color(255 - bg.getRed(), 255 - bg.getGreen(), 255 - bg.getBlue());
		}
		_ca.setColor(new Color3f(c));
	}

	public void update(YObservable o, Message m) {
		// Only the coordinates change here; colour and visibility follow settings_changed.
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED)
			set_box();
	}

	public String get_name() {
		return _name;
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		// A background colour change runs set_state even with auto color off, which then keeps the
		// option colour.
		if (opt_name == OPT_VISIBLE || opt_name == OPT_AUTO_COLOR || opt_name == OPT_COLOR
				|| opt_name == Viewport3d.OPT_BG_COLOR)
			set_state();
	}
}
