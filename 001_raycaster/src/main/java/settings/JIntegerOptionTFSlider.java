package settings;

import gui.JTFSliderInt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Slider and text field bound to an int option of a class or an owner. Changing the range
 * never writes the option.
 */
@SuppressWarnings("serial")
public class JIntegerOptionTFSlider extends JTFSliderInt implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JIntegerOptionTFSlider(Object target, String key, int min, int max) {
		super(min, max, Settings.get_int_option(target, key));
		_target = target;
		_key = Settings.find(target, key)._name;
		setToolTipText(Settings.find(target, key)._descr);
		addPropertyChangeListener(JTF_CHANGE, new PropertyChangeListener() {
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
					setValue((Integer) opt);
				}
			});
	}
}
