package gui;

/**
 * Slider and text field for an int value; changes fire JTF_CHANGE with Integer values.
 */
@SuppressWarnings("serial")
public class JTFSliderInt extends JTFSlider {

	public static final String JTF_CHANGE = CHANGE;

	public JTFSliderInt(int min, int max, int value) {
		super(min, max, value, true, 0, 5);
	}

	public int getValue() {
		return (int) _value;
	}

	public void setValue(int value) {
		set_value(value);
	}

	public void setMinimum(int min) {
		set_range(min, _max);
	}

	public void setMaximum(int max) {
		set_range(_min, max);
	}
}
