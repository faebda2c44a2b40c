/*
 * Builds two groups of toggles and a zoom spinner, each wired to the viewport passed in: view
 * buttons call set_view_mode, mode buttons call set_action_mode, and the spinner writes the
 * viewport's zoom option in Settings. Each group is a ButtonGroup, so one button per group stays
 * pressed. The preset T and Seed selections only change the buttons, since setSelected fires no
 * action event.
 */
package main.view2d;

import gui.MyToolbar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import settings.Settings;

/**
 * Toolbar of the 2D view: the three orientations, the action modes (seed, draw, erase, move the
 * selection) and the zoom. It stays disabled until a volume is loaded.
 */
@SuppressWarnings("serial")
public class Viewport2dToolbar extends MyToolbar {

	public final JToggleButton _jtb_tra, _jtb_sag, _jtb_fro;
	public final JSpinner _zoom_spinner;

	public Viewport2dToolbar(final Viewport2d v2d) {
		ButtonGroup views = new ButtonGroup();
		_jtb_tra = add_view_button(v2d, Viewport2d.VIEWMODE_T, "T", views);
		_jtb_sag = add_view_button(v2d, Viewport2d.VIEWMODE_S, "S", views);
		_jtb_fro = add_view_button(v2d, Viewport2d.VIEWMODE_F, "F", views);
		_jtb_tra.setSelected(true);

		addSeparator();
		ButtonGroup modes = new ButtonGroup();
		add_mode_button(v2d, Viewport2d.MODE_XYZ, "Seed", "Set seeds (Shift: add or remove)", modes).setSelected(true);
		add_mode_button(v2d, Viewport2d.MODE_DRAW, "Draw", "Paint the selection (Ctrl: erase)", modes);
		add_mode_button(v2d, Viewport2d.MODE_ERASE, "Erase", "Erase the selection (Ctrl: paint)", modes);
		add_mode_button(v2d, Viewport2d.MODE_TRANS, "Move", "Move the selection", modes);

		addSeparator();
		// Starts at 1, ranges from 0.1 to 32 and steps by 0.25, so one step up from the minimum
		// gives 0.35.
		_zoom_spinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 32.0, 0.25));
		_zoom_spinner.setMaximumSize(new Dimension(70, 30));
		_zoom_spinner.setToolTipText("Zoom");
		_zoom_spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				double zoom = (Double) _zoom_spinner.getValue();
				// Writes only when the value differs from the stored option, so setting the
				// spinner to the value already stored changes nothing.
				if (zoom != Settings.get_double_option(v2d, Viewport2d.OPT_ZOOM))
					Settings.set_double_option(v2d, Viewport2d.OPT_ZOOM, zoom);
			}
		});
		add(_zoom_spinner);

		// Must come after the spinner is created, because the override below uses it.
		setEnabled(false);
	}

	/**
	 * The tooltip is looked up in VIEWMODE_STR by mode, so mode must be a valid index into that
	 * array.
	 */
	private JToggleButton add_view_button(final Viewport2d v2d, final int mode, String text, ButtonGroup bg) {
		JToggleButton jtb = add_toggle_button(new AbstractAction(text) {
			public void actionPerformed(ActionEvent e) {
				v2d.set_view_mode(mode);
			}
		}, Viewport2d.VIEWMODE_STR[mode], false, bg);
		jtb.setText(text);
		return jtb;
	}

	private JToggleButton add_mode_button(final Viewport2d v2d, final int mode, String text, String tooltip, ButtonGroup bg) {
		JToggleButton jtb = add_toggle_button(new AbstractAction(text) {
			public void actionPerformed(ActionEvent e) {
				v2d.set_action_mode(mode);
			}
		}, tooltip, false, bg);
		jtb.setText(text);
		return jtb;
	}

	/**
	 * Also reaches the zoom spinner.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_zoom_spinner.setEnabled(enabled);
	}
}
