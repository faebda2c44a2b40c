package settings;

/**
 * Text field bound to a double option of a class or an owner.
 */
@SuppressWarnings("serial")
public class JDoubleOptionTextfield extends JOptionTextfield {

	public JDoubleOptionTextfield(Object target, String key, int columns) {
		super(target, key, columns);
	}
}
