package settings;

/**
 * An object with its own option values. Its name is shown in the settings browser and keys its
 * saved values.
 */
public interface SettingsOwner extends SettingsListener {

	String get_name();
}
