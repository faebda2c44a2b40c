package settings;

import gui.JTFSliderDouble;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Slider and text field bound to a double option of a class or an owner. Changing the range
 * never writes the option.
 */
@SuppressWarnings("serial")
public class JDoubleOptionTFSlider extends JTFSliderDouble implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JDoubleOptionTFSlider(Object target, String key, double min, double max) {
		this(target, key, min, max, 3, 5);
	}

	/**
	 * digits: fraction digits shown, columns: width of the text field.
	 */
	public JDoubleOptionTFSlider(Object target, String key, double min, double max, int digits, int columns) {
		super(min, max, Settings.get_double_option(target, key), digits, columns);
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
					setValue((Double) opt);
				}
			});
	}
}
