/*
 * Wraps a single-selection list of strings in a scroll pane whose vertical bar always shows. A
 * selection listener scrolls the chosen row into view however it was chosen, and the wheel steps
 * the selection; callers listen and read the index through two methods that pass straight to the
 * inner list.
 */
package main.view2d;

import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of slice numbers beside the 2D view. Click, keys and the mouse wheel choose the slice.
 */
@SuppressWarnings("serial")
public class SliceSelector extends JScrollPane {

	public final JList<String> _list;

	public SliceSelector(ListModel<String> model) {
		_list = new JList<String>(model);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				_list.ensureIndexIsVisible(_list.getSelectedIndex());
			}
		});
		_list.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Steps by the wheel rotation: with row 4 selected, one notch down (+1) gives 5,
				// and with nothing selected (-1) it selects row 0. A step that lands outside the
				// list is ignored, not clamped.
				int i = _list.getSelectedIndex() + e.getWheelRotation();
				if (i >= 0 && i < _list.getModel().getSize())
					_list.setSelectedIndex(i);
			}
		});
		setViewportView(_list);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
	}

	public void addListSelectionListener(ListSelectionListener l) {
		_list.addListSelectionListener(l);
	}

	public int getSelectedIndex() {
		return _list.getSelectedIndex();
	}
}
