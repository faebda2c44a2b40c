package settings;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Text field bound to an int, double or str option of a class or an owner. Enter or leaving
 * the field writes the option; a value that does not parse beeps and is reverted.
 */
@SuppressWarnings("serial")
class JOptionTextfield extends JTextField implements SettingsListener {

	private final Object _target;
	private final String _key;

	JOptionTextfield(Object target, String key, int columns) {
		super(Settings.format(Settings.get_option(target, key)), columns);
		_target = target;
		_key = Settings.find(target, key)._name;
		setToolTipText(Settings.find(target, key)._descr);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		Settings.add_listener(target, this);
	}

	private void commit() {
		Object v = Settings.parse(Settings.find(_target, _key), getText());
		if (v == null) {
			Toolkit.getDefaultToolkit().beep();
			setText(Settings.format(Settings.get_option(_target, _key)));
		} else
			Settings.set_option(_target, _key, v);
	}

	public void settings_changed(Object obj, String opt_name, final Object opt) {
		if (opt_name == _key)
			Settings.on_edt(new Runnable() {
				public void run() {
					setText(Settings.format(opt));
				}
			});
	}
}
