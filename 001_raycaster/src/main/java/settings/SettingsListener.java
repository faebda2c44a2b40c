package settings;

/**
 * Hears option changes. obj is the Class for class listeners and the owner for owners and their
 * listeners; opt_name is the key that the register_*_opt call returned, so it can be compared
 * with ==; opt is the new value.
 */
public interface SettingsListener {

	void settings_changed(Object obj, String opt_name, Object opt);
}
