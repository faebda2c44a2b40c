/*
 * Shades a unit sphere by a light and lets the mouse move that light. The panel observes the model
 * it shows: paintComponent reads the model's type, state, colour and direction, and a press or
 * drag writes a new position into the model's options, whose change messages reach update, which
 * repaints.
 */
package main.view3d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;

/**
 * Preview of a light: a sphere lit by it, seen from the viewer (x right, y up, z towards the
 * viewer). Dragging on the sphere moves the light around its focus at the same distance; the
 * point dragged to is where the light comes from.
 */
@SuppressWarnings("serial")
public class LightEditor3D extends JPanel implements YObserver {

	private static final int SIZE = 120;

	private LightModel _model;

	public LightEditor3D(LightModel m) {
		setPreferredSize(new Dimension(SIZE + 20, SIZE + 30));
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				drag(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				drag(e);
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		set_model(m);
	}

	/**
	 * Shows another light; null shows none.
	 */
	public void set_model(LightModel m) {
		// Leaves the old model's observers, so a replaced light no longer repaints this panel.
		if (_model != null)
			_model.deleteObserver(this);
		_model = m;
		if (m != null)
			m.addObserver(this, "LightEditor3D");
		repaint();
	}

	// the sphere's centre and radius on the panel
	private int cx() { return getWidth() / 2; }
	private int cy() { return getHeight() / 2; }

	private void drag(MouseEvent e) {
		if (_model == null)
			return;
		// Maps the mouse onto the sphere's disc of radius SIZE/2 = 60 pixels, with y flipped to
		// point up: the centre gives (0, 0, 1), a light from the viewer. Outside the disc z is 0,
		// so the point lands on the rim; the vector is never zero before normalising.
		float x = (e.getX() - cx()) / (SIZE / 2f);
		float y = -(e.getY() - cy()) / (SIZE / 2f);
		float r2 = x * x + y * y;
		Vector3f to_light = r2 >= 1 ? new Vector3f(x, y, 0) : new Vector3f(x, y, (float) Math.sqrt(1 - r2));
		to_light.normalize();
		Vector3f d = new Vector3f();
		_model.get_direction_transformed(d, null);
		// Keeps the current distance to the focus, at least 0.1: a light 2 away stays 2 away,
		// while at zero distance the new position would equal the focus.
		to_light.scale(Math.max(d.length(), 0.1f));
		Point3f pos = _model.get_focus(new Point3f());
		pos.add(to_light);
		Settings.set_double_option(_model, LightModel.OPT_POS_X, pos.x);
		Settings.set_double_option(_model, LightModel.OPT_POS_Y, pos.y);
		Settings.set_double_option(_model, LightModel.OPT_POS_Z, pos.z);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (_model == null)
			return;
		Vector3f to_light = new Vector3f();
		_model.get_direction_transformed(to_light, null);
		// Turns focus minus position into position minus focus, pointing from the sphere to the
		// light; a light at its focus leaves a zero vector, which lights no surface unless the
		// light is ambient.
		to_light.negate();
		if (to_light.lengthSquared() > 0)
			to_light.normalize();
		boolean on = Settings.get_bool_option(_model, LightModel.OPT_IS_ACTIVE);
		Color c = Settings.get_color_option(_model, LightModel.OPT_COLOR);
		LightModel.LightType type = _model.get_type();
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Vector3f n = new Vector3f();
		for (int py = 0; py < SIZE; py++)
			for (int px = 0; px < SIZE; px++) {
				float x = (px - SIZE / 2f) / (SIZE / 2f), y = -(py - SIZE / 2f) / (SIZE / 2f);
				if (x * x + y * y > 1)
					continue;
				n.set(x, y, (float) Math.sqrt(1 - x * x - y * y));
				float light = !on ? 0 : type == LightModel.LightType.ambient ? 0.6f : Math.max(0, n.dot(to_light));
				if (on && type == LightModel.LightType.spot && n.dot(to_light) < Math.cos(_model.get_spread()))
					light = 0;
				// Every pixel gets at least 15 per cent of the colour: an off light gives 0.15
				// everywhere, an ambient one 0.15 + 0.85 * 0.6 = 0.66, and l never exceeds 1, so
				// the float colour stays in range.
				float l = 0.15f + 0.85f * light;
				img.setRGB(px, py, new Color(l * c.getRed() / 255, l * c.getGreen() / 255, l * c.getBlue() / 255).getRGB());
			}
		g.drawImage(img, cx() - SIZE / 2, cy() - SIZE / 2, null);
		g.setColor(Color.gray);
		g.drawString(_model.get_name() + ", " + type, 4, getHeight() - 4);
	}

	public void update(YObservable o, Message m) {
		repaint();
	}
}
