/*
 * Keeps a toggle button's selected state and a bool option in step both ways: a click writes the
 * option through Settings, and settings_changed sets the button on the event dispatch thread when
 * the option changes elsewhere.
 */
package settings;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Icon-only toggle button bound to a bool option of a class or an owner.
 */
@SuppressWarnings("serial")
public class JBoolOptionToggleButton extends JToggleButton implements SettingsListener {

	private final Object _target;
	private final String _key;

	public JBoolOptionToggleButton(Object target, String key, Icon icon) {
		super(icon, Settings.get_bool_option(target, key));
		_target = target;
		// Keeps the registered String rather than key, so the == test in settings_changed matches
		// the name that notifications pass.
		_key = Settings.find(target, key)._name;
		setMargin(new Insets(0, 0, 0, 0));
		setToolTipText(_key);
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
