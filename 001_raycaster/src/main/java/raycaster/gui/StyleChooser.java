package raycaster.gui;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color4f;

import main.tools.ToolRayCasting;

import raycaster.LitSphereMapFile;
import raycaster.renderer.RenderMethod;

import settings.Settings;
import settings.SettingsListener;

/**
 * Picks the style of control points: a colour, or one of the lit-sphere pictures of the
 * resources directory, whichever the current render method uses. A pick is announced as the
 * property "style".
 */
public final class StyleChooser extends JPanel implements SettingsListener {
	public static final String STYLE_CHANGED = "style";

	private final JColorChooseButton _color_button = new JColorChooseButton(get_default_color());
	private final JComboBox<StyleImage> _images = new JComboBox<StyleImage>();

	public static StyleImage get_default_style() {
		return new StyleImage(LitSphereMapFile.create("sphere1.png"));
	}

	public static Color get_default_color() {
		return Color.BLUE;
	}

	public StyleChooser() {
		File[] files = new File(Settings.get_str_option(ToolRayCasting.class, ToolRayCasting.OPT_RESOURCES_DIR)).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.getName().toLowerCase().matches(".*\\.(png|jpg|gif)"))
					_images.addItem(new StyleImage(LitSphereMapFile.create(f)));
		}
		_images.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
					boolean focus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				if (value != null)
					l.setIcon(((StyleImage) value).get_icon(24));
				return l;
			}
		});
		_images.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				firePropertyChange(STYLE_CHANGED, null, _images.getSelectedItem());
			}
		});
		_color_button.addPropertyChangeListener("color", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				firePropertyChange(STYLE_CHANGED, null, get_current_color());
			}
		});
		add(_color_button);
		add(_images);
		show_style();
		Settings.register_class_listener(TransferFunctionTab.class, this);
	}

	public Color4f get_current_color() {
		return new Color4f(_color_button.getSelectedColor());
	}

	public StyleImage get_current_style() {
		return (StyleImage) _images.getSelectedItem();
	}

	private void show_style() {
		RenderMethod.Style style = TransferFunctionTab.get_current_render_method().get_style();
		_color_button.setVisible(style == RenderMethod.Style.COLOR);
		_images.setVisible(style == RenderMethod.Style.IMAGE);
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == TransferFunctionTab.OPT_RENDER_METHOD)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					show_style();
				}
			});
	}
}
