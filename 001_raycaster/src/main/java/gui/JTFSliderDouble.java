package gui;

/**
 * Slider and text field for a double value; changes fire JTF_CHANGE with Double values.
 */
@SuppressWarnings("serial")
public class JTFSliderDouble extends JTFSlider {

	public static final String JTF_CHANGE = CHANGE;

	public JTFSliderDouble(double min, double max, double value) {
		this(min, max, value, 3, 5);
	}

	/**
	 * digits: fraction digits shown, columns: width of the text field.
	 */
	public JTFSliderDouble(double min, double max, double value, int digits, int columns) {
		super(min, max, value, false, digits, columns);
	}

	public double getValue() {
		return _value;
	}

	public void setValue(double value) {
		set_value(value);
	}

	public void setMinimum(double min) {
		set_range(min, _max);
	}

	public void setMaximum(double max) {
		set_range(_min, max);
	}
}
