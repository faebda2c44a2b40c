package settings;

/**
 * Text field bound to an int option of a class or an owner.
 */
@SuppressWarnings("serial")
public class JIntegerOptionTextfield extends JOptionTextfield {

	public JIntegerOptionTextfield(Object target, String key, int columns) {
		super(target, key, columns);
	}
}
