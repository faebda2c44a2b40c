package settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Check box bound to a bool option of a class or an owner; it shows the option's name and
 * follows changes made elsewhere.
 */
@SuppressWarnings("serial")
public class JBoolOptionCheckbox extends JCheckBox implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JBoolOptionCheckbox(Object target, String key) {
		super(key, Settings.get_bool_option(target, key));
		_target = target;
		_key = Settings.find(target, key)._name;
		setToolTipText(Settings.find(target, key)._descr);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Settings.set_option(_target, _key, isSelected());
			}
		});
		Settings.add_listener(target, this);
	}

	public void settings_changed(Object obj, String opt_name, final Object opt) {
		if (opt_name == _key)
			Settings.on_edt(new Runnable() {
				public void run() {
					setSelected((Boolean) opt);
				}
			});
	}
}
