/*
 * Keeps a colour button and a color option in step both ways: the button's "color" property change
 * writes the option, and settings_changed sets the colour on the event dispatch thread when the
 * option changes elsewhere.
 */
package settings;

import gui.JColorChooseButton;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Colour button bound to a color option of a class or an owner.
 */
@SuppressWarnings("serial")
public class JColorOption extends JColorChooseButton implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JColorOption(Object target, String key) {
		super(Settings.get_color_option(target, key));
		_target = target;
		_key = Settings.find(target, key)._name;
		setToolTipText(Settings.find(target, key)._descr);
		// Writing the same colour back ends without a notification, because set_option returns
		// early on an equal value.
		addPropertyChangeListener("color", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				Settings.set_option(_target, _key, e.getNewValue());
			}
		});
		Settings.add_listener(target, this);
	}

	public void settings_changed(Object obj, String opt_name, final Object opt) {
		if (opt_name == _key)
			Settings.on_edt(new Runnable() {
				public void run() {
					setSelectedColor((Color) opt);
				}
			});
	}
}
