/*
 * Button whose icon is a 32 by 14 swatch of the current colour. Clicking opens a colour chooser,
 * and a chosen colour is stored through setSelectedColor, which repaints and fires a "color"
 * property change.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * Button showing a colour; a click opens a colour chooser. A new colour fires a "color" property
 * event.
 */
@SuppressWarnings("serial")
public class JColorChooseButton extends JButton {

	private Color _color;

	public JColorChooseButton(Color initial) {
		_color = initial;
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// The colour is read at paint time, so the repaint in setSelectedColor shows the
				// new one.
				g.setColor(_color);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
				g.setColor(Color.black);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}
			public int getIconWidth() { return 32; }
			public int getIconHeight() { return 14; }
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color c = JColorChooser.showDialog(JColorChooseButton.this, "Choose a color", _color);
				// showDialog returns null on cancel, keeping the old colour.
				if (c != null)
					setSelectedColor(c);
			}
		});
	}

	public Color getSelectedColor() {
		return _color;
	}

	public void setSelectedColor(Color c) {
		Color old = _color;
		_color = c;
		repaint();
		firePropertyChange("color", old, c);
	}
}
