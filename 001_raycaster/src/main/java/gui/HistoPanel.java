/*
 * Draws the histogram of a voxel cube and overlays, when asked, the grey window of a 2D renderer
 * and one highlighted range of raw values. The panel observes the histogram, plus either one
 * renderer set through set_renderer or the renderer class's settings. Every message or settings
 * change only triggers a repaint. paintComponent renders the histogram into a fresh image of the
 * panel's size and maps raw values to x positions over the same range that render_image draws.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import main.Message;
import main.VoxelCubeHistogram;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.Settings;
import settings.SettingsOwner;

/**
 * Shows the histogram of the volume, optionally with the grey window of a 2D renderer (or the
 * class-wide window) and one highlighted value range over it.
 */
@SuppressWarnings("serial")
public class HistoPanel extends JPanel implements SettingsOwner, YObserverWantsAWTThread {

	public static final String OPT_SHOW_ALL = Settings.register_bool_opt(HistoPanel.class, "show all",
			"Shows the whole value range, not only the range of values that occur", false);
	public static final String OPT_USE_LOG = Settings.register_bool_opt(HistoPanel.class, "logarithmic",
			"Logarithmic scale for the counts", false);

	private final VoxelCubeHistogram _vch;
	private final String _name;
	private final boolean _show_window;
	private BGImageRenderer2d _renderer = null;
	private int _hl_min, _hl_max;
	private Color _hl_color = null;

	public HistoPanel(VoxelCubeHistogram vch, String name) {
		this(vch, name, true, true);
	}

	/**
	 * show_window: draws the grey window of the renderer; options_menu: a popup menu on the
	 * panel switches the two options.
	 */
	public HistoPanel(VoxelCubeHistogram vch, String name, boolean show_window, boolean options_menu) {
		_vch = vch;
		_name = name;
		_show_window = show_window;
		Settings.register_owner(this);
		_vch.addObserver(this, "HistoPanel " + name);
		if (options_menu) {
			JPopupMenu menu = new JPopupMenu();
			menu.add(new JBoolOptionCheckbox(this, OPT_SHOW_ALL));
			menu.add(new JBoolOptionCheckbox(this, OPT_USE_LOG));
			setComponentPopupMenu(menu);
		}
		// Changes of the class-wide window options repaint the panel too.
		if (show_window)
			Settings.register_class_listener(BGImageRenderer2d.class, this);
	}

	/**
	 * The renderer whose window is drawn; null for the class-wide window.
	 */
	public void set_renderer(BGImageRenderer2d r) {
		// The previous renderer is detached first, so its changes no longer repaint this panel.
		if (_renderer != null)
			_renderer.deleteObserver(this);
		_renderer = r;
		if (r != null)
			r.addObserver(this, "HistoPanel " + _name);
		repaint();
	}

	/**
	 * Replaces the highlighted range (raw voxel values, inclusive).
	 */
	public void highlight_area(int min, int max, Color c) {
		_hl_min = min;
		_hl_max = max;
		_hl_color = c;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		boolean all = Settings.get_bool_option(this, OPT_SHOW_ALL);
		_vch.render_image(img, getBackground(), Color.darkGray, Settings.get_bool_option(this, OPT_USE_LOG), all);
		g.drawImage(img, 0, 0, null);

		// the drawn value range [lo, hi), as in render_image
		int lo = all ? 0 : _vch._min_nonzero_index;
		int hi = all ? _vch._histo.length : _vch._max_nonzero_index + 1;
		if (hi <= lo)
			return;
		// Pixels per raw value: lo 100, hi 1100 and a 500-pixel-wide panel give 0.5, so value 300
		// sits at x 100.
		double scale = (double) w / (hi - lo);
		if (_show_window) {
			Object target = _renderer == null ? BGImageRenderer2d.class : _renderer;
			int slope = _vch._is.get_slope();
			// The window options hold rescaled values; subtracting the intercept and dividing by
			// the slope, in int arithmetic, turns them into raw values: center 40 with intercept
			// -1024 and slope 1 becomes 1064.
			int center = (Settings.get_int_option(target, BGImageRenderer2d.OPT_W_CENTER) - _vch._is.get_intercept()) / slope;
			int width = Settings.get_int_option(target, BGImageRenderer2d.OPT_W_WIDTH) / slope;
			int x0 = (int) ((center - width / 2 - lo) * scale);
			int x1 = (int) ((center + width / 2 - lo) * scale);
			g.setColor(new Color(0, 0, 255, 48));
			// At least one pixel wide, so a window narrower than one value still shows.
			g.fillRect(x0, 0, Math.max(x1 - x0, 1), h);
		}
		if (_hl_color != null) {
			int x0 = (int) ((_hl_min - lo) * scale);
			// The highlighted maximum is inclusive, hence the +1 for the right edge.
			int x1 = (int) ((_hl_max + 1 - lo) * scale);
			g.setColor(_hl_color);
			g.fillRect(x0, 0, Math.max(x1 - x0, 1), h);
		}
	}

	@Override
	public String get_name() {
		return _name;
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		repaint();
	}

	@Override
	public void update(YObservable o, Message m) {
		repaint();
	}
}
