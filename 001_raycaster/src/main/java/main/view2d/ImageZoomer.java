package main.view2d;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shows an image scaled by a zoom factor and by the pixel size (the voxel spacing) around a zoom
 * centre; zoom 1 fits the whole image into the component. Pixel i covers [i, i+1). The mouse
 * wheel zooms about the mouse, a drag with the middle or right button pans; both fire property
 * changes. A brush cursor image can be drawn scaled with the zoom at the mouse.
 */
@SuppressWarnings("serial")
public class ImageZoomer extends JComponent {

	public static final Cursor NO_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
			new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none");

	private BufferedImage _img;
	private double _w_scaling = 1, _h_scaling = 1;
	private double _center_x, _center_y;
	private double _zoom = 1;
	private ScaleFuncType _scale_func = ScaleFuncType.SCALE_FAST;
	private final Filter _sinc = new WindowedSincFilter(3);

	private int _mouse_x, _mouse_y;
	private boolean _mouse_inside = false;
	private int _drag_x, _drag_y;

	private Image _cursor_img;
	private int _hot_x, _hot_y;

	public ImageZoomer() {
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				_mouse_inside = true;
				moved(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				_mouse_inside = false;
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				moved(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				_drag_x = e.getX();
				_drag_y = e.getY();
				moved(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isMiddleMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
					double old = _center_x;
					_center_x -= (e.getX() - _drag_x) / get_scale_x();
					_center_y -= (e.getY() - _drag_y) / get_scale_y();
					_drag_x = e.getX();
					_drag_y = e.getY();
					firePropertyChange("zoom center", old, _center_x);
				}
				moved(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				double px = screen_to_pixel_x(e.getX());
				double py = screen_to_pixel_y(e.getY());
				double old = _zoom;
				_zoom *= e.getWheelRotation() < 0 ? 1.25 : 0.8;
				// the pixel under the mouse stays where it is
				_center_x = px - (e.getX() - getWidth() / 2.0) / get_scale_x();
				_center_y = py - (e.getY() - getHeight() / 2.0) / get_scale_y();
				repaint();
				firePropertyChange("zoom", old, _zoom);
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		addMouseWheelListener(ma);
	}

	private void moved(MouseEvent e) {
		_mouse_x = e.getX();
		_mouse_y = e.getY();
		if (_cursor_img != null)
			repaint();
	}

	public void set_scale_function(ScaleFuncType f) {
		_scale_func = f;
		repaint();
	}

	/**
	 * w_scaling and h_scaling: the size of one pixel; the centre in pixel coordinates.
	 */
	public void set_image(BufferedImage img, double w_scaling, double h_scaling,
			double center_x, double center_y, double zoom) {
		_img = img;
		_w_scaling = w_scaling;
		_h_scaling = h_scaling;
		_center_x = center_x;
		_center_y = center_y;
		_zoom = zoom;
		repaint();
	}

	/**
	 * The pixels of the image changed.
	 */
	public void imageChanged() {
		repaint();
	}

	public double get_zoom_factor() {
		return _zoom;
	}

	public void set_zoom_factor(double zoom) {
		_zoom = zoom;
		repaint();
	}

	public double get_zoom_center_x() {
		return _center_x;
	}

	public double get_zoom_center_y() {
		return _center_y;
	}

	public double get_mouse_pos_x() {
		return screen_to_pixel_x(_mouse_x);
	}

	public double get_mouse_pos_y() {
		return screen_to_pixel_y(_mouse_y);
	}

	public boolean is_mouse_inside() {
		return _mouse_inside;
	}

	// screen pixels per image pixel
	private double get_scale_x() {
		return get_base_scale() * _zoom * _w_scaling;
	}

	private double get_scale_y() {
		return get_base_scale() * _zoom * _h_scaling;
	}

	// the scale at zoom 1 per unit of physical size: the image fits the component
	private double get_base_scale() {
		if (_img == null || getWidth() <= 0 || getHeight() <= 0)
			return 1;
		return Math.min(getWidth() / (_img.getWidth() * _w_scaling), getHeight() / (_img.getHeight() * _h_scaling));
	}

	public double screen_to_pixel_x(int x) {
		return _center_x + (x - getWidth() / 2.0) / get_scale_x();
	}

	public double screen_to_pixel_y(int y) {
		return _center_y + (y - getHeight() / 2.0) / get_scale_y();
	}

	private double pixel_to_screen_x(double px) {
		return getWidth() / 2.0 + (px - _center_x) * get_scale_x();
	}

	private double pixel_to_screen_y(double py) {
		return getHeight() / 2.0 + (py - _center_y) * get_scale_y();
	}

	/**
	 * img is drawn at the mouse, one cursor pixel over one image pixel, its pixel (hot_x,
	 * hot_y) on the image pixel under the mouse; null draws none.
	 */
	public void set_zoomed_cursor(Image img, int hot_x, int hot_y) {
		_cursor_img = img;
		_hot_x = hot_x;
		_hot_y = hot_y;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.darkGray);
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (_img == null)
			return;
		int x0 = (int) Math.round(pixel_to_screen_x(0));
		int y0 = (int) Math.round(pixel_to_screen_y(0));
		int x1 = (int) Math.round(pixel_to_screen_x(_img.getWidth()));
		int y1 = (int) Math.round(pixel_to_screen_y(_img.getHeight()));
		if (_scale_func == ScaleFuncType.SCALE_SINC)
			paint_filtered(g2, x0, y0, x1, y1);
		else {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, _scale_func == ScaleFuncType.SCALE_SMOOTH
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g2.drawImage(_img, x0, y0, x1, y1, 0, 0, _img.getWidth(), _img.getHeight(), null);
		}
		if (_cursor_img != null && _mouse_inside) {
			double px = Math.floor(screen_to_pixel_x(_mouse_x)) - _hot_x;
			double py = Math.floor(screen_to_pixel_y(_mouse_y)) - _hot_y;
			int cx = (int) Math.round(pixel_to_screen_x(px)), cy = (int) Math.round(pixel_to_screen_y(py));
			g2.drawImage(_cursor_img, cx, cy, (int) Math.round(pixel_to_screen_x(px + _cursor_img.getWidth(null))) - cx,
					(int) Math.round(pixel_to_screen_y(py + _cursor_img.getHeight(null))) - cy, null);
		}
	}

	/**
	 * Computes each visible screen pixel of the image with the filter.
	 */
	private void paint_filtered(Graphics2D g2, int x0, int y0, int x1, int y1) {
		int sx0 = Math.max(x0, 0), sy0 = Math.max(y0, 0);
		int sx1 = Math.min(x1, getWidth()), sy1 = Math.min(y1, getHeight());
		if (sx1 <= sx0 || sy1 <= sy0)
			return;
		BufferedImage out = new BufferedImage(sx1 - sx0, sy1 - sy0, BufferedImage.TYPE_INT_ARGB);
		int[] src = ((DataBufferInt) _img.getRaster().getDataBuffer()).getData();
		int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		for (int y = sy0; y < sy1; y++) {
			// pixel centres lie at i + 0.5 here, at i in the filter
			float py = (float) screen_to_pixel_y(y) - 0.5f;
			for (int x = sx0; x < sx1; x++)
				dst[(y - sy0) * out.getWidth() + x - sx0] =
					_sinc.sample((float) screen_to_pixel_x(x) - 0.5f, py, src, _img.getWidth());
		}
		g2.drawImage(out, sx0, sy0, null);
	}
}
