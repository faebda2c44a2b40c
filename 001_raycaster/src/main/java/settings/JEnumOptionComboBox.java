/*
 * Fills a combo box with the constants of the option's enum type. Choosing one writes the option,
 * and settings_changed selects the new value on the event dispatch thread when the option changes
 * elsewhere.
 */
package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box of the constants of an enum option of a class or an owner.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class JEnumOptionComboBox extends JComboBox implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JEnumOptionComboBox(Object target, String key) {
		// The items are every constant of the type the option was registered with.
		super(Settings.find(target, key)._type.getEnumConstants());
		_target = target;
		_key = Settings.find(target, key)._name;
		setSelectedItem(Settings.get_enum_option(target, key));
		setToolTipText(Settings.find(target, key)._descr);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty selection writes nothing; set_option would reject null, because it is
				// no instance of the option's type.
				if (getSelectedItem() != null)
					Settings.set_option(_target, _key, getSelectedItem());
			}
		});
		Settings.add_listener(target, this);
	}

	public void settings_changed(Object obj, String opt_name, final Object opt) {
		if (opt_name == _key)
			Settings.on_edt(new Runnable() {
				public void run() {
					setSelectedItem(opt);
				}
			});
	}
}
