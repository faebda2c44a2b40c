package gui;

/**
 * Slider with a low and a high thumb, from the prefuse toolkit. Orientation: 0 vertical,
 * 1 horizontal.
 */
@SuppressWarnings("serial")
public class JRangeSlider extends prefuse.util.ui.JRangeSlider {

	public JRangeSlider(int minimum, int maximum, int low_value, int high_value, int orientation) {
		super(minimum, maximum, low_value, high_value, orientation);
	}
}
