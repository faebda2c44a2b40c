package raycaster.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color4f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.messages.YObservable;
import misc.messages.YObserver;
import misc.messages.YObserverWantsAWTThread;

import raycaster.renderer.RenderMethod;
import raycaster.settings.TransferFunctionSetting;

import settings.Settings;
import settings.SettingsListener;

/**
 * Edits the transfer function of each segment over the volume's histogram: intensity across,
 * opacity up. A click on empty space adds a point in the style chooser's colour and style, a
 * point is dragged to move it and removed by a right click; picking a style in the chooser
 * applies it to the point clicked last. The render method option is applied to the transfer
 * function shown.
 */
public final class TransferFunctionPanel extends JPanel implements SettingsListener, YObserverWantsAWTThread {
	public static final String OPT_USE_OPACITY_LOG = Settings.register_bool_opt(TransferFunctionPanel.class,
			"Use opacity log", "Shows the opacity on a logarithmic scale", false);

	// radius of a point in pixels
	private static final int R = 5;

	private final StyleChooser _style_chooser;
	private final Map<Segment, GuiTransferFunction> _tfs = new IdentityHashMap<Segment, GuiTransferFunction>();
	private final List<YObserver> _observers = new ArrayList<YObserver>();
	private Segment _current = SegmentService.ALL_VOXELS_SEGMENT;
	private GuiControlPoint _selected;

	public TransferFunctionPanel(StyleChooser style_chooser, SegmentService segment_service) {
		_style_chooser = style_chooser;
		_style_chooser.addPropertyChangeListener(StyleChooser.STYLE_CHANGED, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (_selected == null)
					return;
				if (e.getNewValue() instanceof StyleImage)
					_selected.set_style((StyleImage) e.getNewValue());
				else if (e.getNewValue() instanceof Color4f)
					_selected.set_color((Color4f) e.getNewValue());
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				GuiTransferFunction tf = get_current_transfer_function();
				_selected = null;
				for (GuiControlPoint cp : tf)
					if (Math.abs(x(cp.get_intensity()) - e.getX()) <= R && Math.abs(y(cp.get_opacity()) - e.getY()) <= R)
						_selected = cp;
				if (_selected != null && SwingUtilities.isRightMouseButton(e)) {
					tf.remove(_selected);
					_selected = null;
				} else if (_selected == null && SwingUtilities.isLeftMouseButton(e)) {
					_selected = new GuiControlPoint(intensity(e.getX()), opacity(e.getY()));
					_selected.set_color(_style_chooser.get_current_color());
					_selected.set_style(_style_chooser.get_current_style());
					tf.add(_selected);
				}
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (_selected != null && SwingUtilities.isLeftMouseButton(e))
					get_current_transfer_function().move(_selected, intensity(e.getX()), opacity(e.getY()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		Settings.register_class_listener(TransferFunctionTab.class, this);
		Settings.register_class_listener(TransferFunctionPanel.class, this);
		MasterControl.get_is().addObserver(this, "TransferFunctionPanel()");
	}

	private int range() {
		return Math.max(2, MasterControl.get_is().get_voxel_value_range());
	}

	private boolean log() {
		return Settings.get_bool_option(TransferFunctionPanel.class, OPT_USE_OPACITY_LOG);
	}

	private int x(int intensity) {
		return R + (int) Math.round((double) intensity * (getWidth() - 2 * R) / (range() - 1));
	}

	private int y(float opacity) {
		double h = log() ? Math.log1p(99 * opacity) / Math.log(100) : opacity;
		return getHeight() - R - (int) Math.round(h * (getHeight() - 2 * R));
	}

	private int intensity(int x) {
		return Math.max(0, Math.min(range() - 1, (int) Math.round((double) (x - R) * (range() - 1) / (getWidth() - 2 * R))));
	}

	private float opacity(int y) {
		double h = Math.max(0, Math.min(1, (double) (getHeight() - R - y) / (getHeight() - 2 * R)));
		return (float) (log() ? (Math.pow(100, h) - 1) / 99 : h);
	}

	public void select_transfer_function(Segment segment) {
		_current = segment;
		_selected = null;
		repaint();
	}

	public GuiTransferFunction get_current_transfer_function() {
		return get_transfer_function(_current);
	}

	/**
	 * The segment's transfer function, made empty at the first request.
	 */
	public GuiTransferFunction get_transfer_function(Segment segment) {
		GuiTransferFunction tf = _tfs.get(segment);
		if (tf == null)
			put(segment, new GuiTransferFunction());
		return _tfs.get(segment);
	}

	private void put(Segment segment, GuiTransferFunction tf) {
		tf.addObserver(this, "TransferFunctionPanel");
		for (YObserver o : _observers)
			tf.addObserver(o, "TransferFunctionPanel");
		_tfs.put(segment, tf);
	}

	/**
	 * o receives the messages of every transfer function, of those made later too.
	 */
	public void add_transfer_function_observer(YObserver o) {
		_observers.add(o);
		for (GuiTransferFunction tf : _tfs.values())
			tf.addObserver(o, "TransferFunctionPanel");
	}

	public void clear_current_transfer_function() {
		get_current_transfer_function().clear();
	}

	public void set_transfer_function(Segment segment, TransferFunctionSetting setting) {
		put(segment, new GuiTransferFunction(setting));
		if (segment == _current)
			_selected = null;
		repaint();
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == TransferFunctionTab.OPT_RENDER_METHOD && get_current_transfer_function().get_render_method() != opt)
			get_current_transfer_function().set_render_method((RenderMethod) opt);
		repaint();
	}

	public void update(YObservable o, Message m) {
		if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START) {
			_tfs.clear();
			_selected = null;
		} else if (m._type == ImageStack.M_DEL_SEGMENT)
			_tfs.remove(m._obj);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth(), h = getHeight();
		if (w <= 2 * R || h <= 2 * R)
			return;
		BufferedImage histo = new BufferedImage(w - 2 * R, h - 2 * R, BufferedImage.TYPE_INT_RGB);
		MasterControl.get_is().get_vch().render_image(histo, Color.white, Color.lightGray, true, true);
		g.drawImage(histo, R, R, null);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		GuiTransferFunction tf = get_current_transfer_function();
		GuiControlPoint prev = null;
		g2.setColor(Color.darkGray);
		for (GuiControlPoint cp : tf) {
			if (prev != null)
				g2.drawLine(x(prev.get_intensity()), y(prev.get_opacity()), x(cp.get_intensity()), y(cp.get_opacity()));
			prev = cp;
		}
		for (GuiControlPoint cp : tf) {
			int px = x(cp.get_intensity()) - R, py = y(cp.get_opacity()) - R;
			RenderMethod.Style style = tf.get_render_method().get_style();
			ImageIcon icon = style == RenderMethod.Style.IMAGE && cp.get_style() != null ? cp.get_style().get_icon(2 * R) : null;
			if (icon != null)
				icon.paintIcon(this, g2, px, py);
			else {
				g2.setColor(style == RenderMethod.Style.COLOR ? cp.get_color().get() : Color.gray);
				g2.fillOval(px, py, 2 * R, 2 * R);
			}
			g2.setColor(cp == _selected ? Color.red : Color.black);
			g2.drawOval(px, py, 2 * R, 2 * R);
		}
	}
}
