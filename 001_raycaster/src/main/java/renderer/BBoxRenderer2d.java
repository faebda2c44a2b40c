/*
 * Draws the one-pixel outline of the box's cross-section at slice idx into Renderer2d's pixel
 * buffer for the mode. It asks observers for a redraw when the box changes, or when the visible or
 * colour option changes. The constructor registers the settings owner, reads the visible option
 * and subscribes to the box. render_image clears the buffer first, so a hidden box or a slice
 * outside the box gives an empty image.
 */
package renderer;

import java.awt.Color;
import java.awt.Image;
import java.util.Arrays;

import main.Message;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Draws the outline of a box (inclusive voxel bounds) in the slices that cut it.
 */
public final class BBoxRenderer2d extends Renderer2d implements SettingsOwner {

	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer2d.class, "color",
			"Colour of the box outline", Color.white);
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer2d.class, "visible",
			"Shows the box outline", true);

	private final AxisAlignedBoundingBox _bb;
	private final String _name;

	public BBoxRenderer2d(AxisAlignedBoundingBox bb, String name) {
		super();
		_bb = bb;
		_name = name;
		Settings.register_owner(this);
		_visible = Settings.get_bool_option(this, OPT_VISIBLE);
		bb.addObserver(this, "BBoxRenderer2d()");
	}

	/**
	 * Mode 0 cuts along z (x across, y down), mode 1 along x (y across, z down), mode 2 along y
	 * (x across, z down).
	 */
	@Override
	public Image render_image(int mode, int idx) {
		// Cleared on every call, so nothing drawn for an earlier slice is left when this call
		// returns early.
		Arrays.fill(_pixels[mode], 0);
		int[] min = _bb.get_min();
		int[] max = _bb.get_max();
		// For mode 1: cut = 0 (x), across = 1 (y), down = 2 (z).
		int cut = mode == 0 ? 2 : mode == 1 ? 0 : 1;
		int across = mode == 1 ? 1 : 0;
		int down = mode == 0 ? 1 : 2;
		if (!Settings.get_bool_option(this, OPT_VISIBLE) || idx < min[cut] || idx > max[cut])
			return _bimg[mode];
		// The OR sets alpha to 0xFF, so the outline is opaque whatever alpha the option colour
		// has.
		int color = Settings.get_color_option(this, OPT_COLOR).getRGB() | 0xFF000000;
		int w = _w[mode], h = _h[mode];
		// The loops are clamped to the image, but the edge test uses the unclamped bounds. An edge
		// outside the image is therefore not drawn: with min across -2 and max 5 on a width-4
		// image, only the rows at min and max down are drawn, for a = 0 to 3.
		for (int a = Math.max(min[across], 0); a <= Math.min(max[across], w - 1); a++)
			for (int d = Math.max(min[down], 0); d <= Math.min(max[down], h - 1); d++)
				if (a == min[across] || a == max[across] || d == min[down] || d == max[down])
					_pixels[mode][d * w + a] = color;
		return _bimg[mode];
	}

	@Override
	public void update(YObservable o, Message m) {
		super.update(o, m);
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED)
			request_redraw();
	}

	private void request_redraw() {
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}

	@Override
	public String get_name() {
		return _name;
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		// `==` compares string identity, so these tests match only the very instances that the
		// register calls returned.
		if (opt_name == OPT_VISIBLE)
			set_visible((Boolean) opt);
		if (opt_name == OPT_VISIBLE || opt_name == OPT_COLOR)
			request_redraw();
	}
}
