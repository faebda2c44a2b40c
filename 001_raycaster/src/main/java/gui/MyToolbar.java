/*
 * Non-floating horizontal icon toolbar that builds buttons from actions or settings options and
 * keeps each button it creates in a list, so one setEnabled call switches all of them together.
 */
package gui;

import java.awt.Color;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import settings.JBoolOptionToggleButton;
import settings.SettingsOwner;

@SuppressWarnings("serial")
public class MyToolbar extends JToolBar {
	/**
	 * Only components added through the add_* methods are listed, so only those follow setEnabled.
	 */
	private final Vector<JComponent> _buttons;

	public MyToolbar() {
		super();
		this._buttons = new Vector<JComponent>();

		setFloatable(false);
		setOrientation(SwingConstants.HORIZONTAL);
		// Alpha 0 makes the background fully transparent.
		setBackground(new Color(0, 0, 0, 0));
		setBorderPainted(false);
		setBorder(null);
	}

	public JButton add_button(AbstractAction aa, String tooltip) {
		// The tooltip is written into the action itself, so any other button sharing this action
		// shows it as well.
		aa.putValue(Action.SHORT_DESCRIPTION, tooltip);
		JButton jb = new JButton(aa);
		// Clearing the text leaves only the action's icon visible; the zero margins keep icon
		// buttons tight.
		jb.setText(null);
		jb.setMargin(new Insets(0, 0, 0, 0));
		this._buttons.add(jb);
		add(jb);
		return jb;
	}

	public JToggleButton add_toggle_button(AbstractAction aa, String tooltip,
			boolean selected) {
		aa.putValue(Action.SHORT_DESCRIPTION, tooltip);
		JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0, 0, 0, 0));
		jtb.setSelected(selected);
		this._buttons.add(jtb);
		add(jtb);
		return jtb;
	}

	public JToggleButton add_toggle_button(AbstractAction aa, String tooltip,
			boolean selected, ButtonGroup bg) {
		aa.putValue(Action.SHORT_DESCRIPTION, tooltip);
		JToggleButton jtb = new JToggleButton(aa);
		jtb.setText(null);
		jtb.setMargin(new Insets(0, 0, 0, 0));
		jtb.setSelected(selected);
		// Joining the group makes this toggle mutually exclusive with the other toggles in bg.
		bg.add(jtb);
		this._buttons.add(jtb);
		add(jtb);
		return jtb;
	}

	public JBoolOptionToggleButton add_bool_option_toggle_button(
			SettingsOwner owner, String option, Icon icon) {
		JBoolOptionToggleButton jtb = new JBoolOptionToggleButton(owner,
				option, icon);
		this._buttons.add(jtb);
		add(jtb);
		return jtb;
	}

	public JBoolOptionToggleButton add_bool_option_toggle_button(
			Class<?> owner_class, String option, Icon icon) {
		JBoolOptionToggleButton jtb = new JBoolOptionToggleButton(owner_class,
				option, icon);
		this._buttons.add(jtb);
		add(jtb);
		return jtb;
	}

	/**
	 * Does not call super, so the toolbar's own enabled flag stays as it was; only the listed
	 * buttons change.
	 */
	public void setEnabled(boolean flag) {
		Iterator<JComponent> jci = this._buttons.iterator();
		while (jci.hasNext())
			jci.next().setEnabled(flag);
	}
}
