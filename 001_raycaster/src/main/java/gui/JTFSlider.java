package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider with a text field showing its value. The value may lie outside the range, the knob
 * then sits at the end. A change by the user or by set_value fires a CHANGE property event;
 * changing the range fires none.
 */
@SuppressWarnings("serial")
abstract class JTFSlider extends JPanel {

	static final String CHANGE = "JTF_CHANGE";
	// slider steps over the range of a double value
	private static final int STEPS = 1000;

	private final JSlider _slider = new JSlider();
	private final JTextField _jtf;
	private final boolean _int;
	private final int _digits;
	protected double _min, _max, _value;
	// set while the slider is moved by the program, whose change events are not the user's
	private boolean _adjusting = false;

	JTFSlider(double min, double max, double value, boolean is_int, int digits, int columns) {
		super(new BorderLayout(2, 0));
		_int = is_int;
		_digits = digits;
		_min = min;
		_max = max;
		_value = value;
		_jtf = new JTextField(columns);
		_slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!_adjusting)
					set_value(_int ? _slider.getValue() : _min + _slider.getValue() * (_max - _min) / STEPS);
			}
		});
		_jtf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		_jtf.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		setOpaque(false);
		add(_slider, BorderLayout.CENTER);
		add(_jtf, BorderLayout.EAST);
		display();
	}

	/**
	 * Takes the typed value, clamped to the range; anything else is reverted.
	 */
	private void commit() {
		try {
			double v = Double.parseDouble(_jtf.getText().trim());
			set_value(Math.max(_min, Math.min(_max, _int ? Math.round(v) : v)));
		} catch (NumberFormatException e) {
			display();
		}
	}

	protected void set_range(double min, double max) {
		_min = min;
		_max = max;
		display();
	}

	protected void set_value(double v) {
		double old = _value;
		_value = v;
		display();
		if (old != v)
			firePropertyChange(CHANGE, box(old), box(v));
	}

	private Object box(double v) {
		return _int ? (Object) Integer.valueOf((int) v) : (Object) Double.valueOf(v);
	}

	private void display() {
		_adjusting = true;
		if (_int) {
			_slider.setMinimum((int) _min);
			_slider.setMaximum((int) _max);
			_slider.setValue((int) _value);
			_jtf.setText(Integer.toString((int) _value));
		} else {
			_slider.setMinimum(0);
			_slider.setMaximum(STEPS);
			_slider.setValue(_max > _min ? (int) Math.round((_value - _min) / (_max - _min) * STEPS) : 0);
			_jtf.setText(String.format("%." + _digits + "f", _value));
		}
		_adjusting = false;
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		_slider.setEnabled(b);
		_jtf.setEnabled(b);
	}
}
