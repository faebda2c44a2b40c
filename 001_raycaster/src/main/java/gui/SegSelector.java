/*
 * Keeps a list of the image stack's segments in step with its messages and shows each segment in
 * its colour. The constructor observes the image stack. update clears the list on a clear or a
 * load start, adds and observes each new segment except the temporary one, and removes deleted
 * ones. On any other message, including the segments' own changes, it repaints. A selection
 * listener turns finished selection changes into SEG_SELECTION_CHANGED property events.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/**
 * List of the segments (the selection left out), each with its colour. It learns the segments
 * from the image stack's messages, their changes from their own. A change of the selection
 * fires SEG_SELECTION_CHANGED with the old and the new selected segment.
 */
@SuppressWarnings("serial")
public class SegSelector extends JPanel implements YObserverWantsAWTThread {

	public static final String SEG_SELECTION_CHANGED = "seg selection changed";

	protected final DefaultListModel<Segment> _seg_list_model = new DefaultListModel<Segment>();
	protected final JList<Segment> _jl_seg_list = new JList<Segment>(_seg_list_model);
	private Segment _selected = null;

	public SegSelector() {
		super(new BorderLayout());
		_jl_seg_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_jl_seg_list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean selected, boolean focus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				// The square glyph takes the label's foreground, so it shows the segment's colour.
				l.setText("\u25A0 " + ((Segment) value).get_name());
				// Selected rows keep the list's selection colours; the mask drops any bits above
				// the 24 RGB bits.
				if (!selected)
					l.setForeground(new Color(((Segment) value).get_color() & 0xFFFFFF));
				return l;
			}
		});
		_jl_seg_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events within an ongoing adjustment are skipped, so one event fires per finished
				// selection; firePropertyChange also stays quiet when old and new are the same.
				if (e.getValueIsAdjusting())
					return;
				Segment old = _selected;
				_selected = get_selected_segment();
				firePropertyChange(SEG_SELECTION_CHANGED, old, _selected);
			}
		});
		add(new JScrollPane(_jl_seg_list), BorderLayout.CENTER);
		MasterControl.get_is().addObserver(this, "SegSelector()");
	}

	/**
	 * The selected segment, null when none is.
	 */
	public Segment get_selected_segment() {
		return _jl_seg_list.getSelectedValue();
	}

	public LinkedList<Segment> get_selected_segments() {
		return new LinkedList<Segment>(_jl_seg_list.getSelectedValuesList());
	}

	public void setSelectionMode(int mode) {
		_jl_seg_list.setSelectionMode(mode);
	}

	public void setSelectedIndex(int index) {
		_jl_seg_list.setSelectedIndex(index);
	}

	public void update(YObservable o, Message m) {
		if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START)
			_seg_list_model.clear();
		else if (m._type == ImageStack.M_NEW_SEGMENT) {
			Segment seg = (Segment) m._obj;
			// Compared by reference: the temporary segment is recognised by carrying the very
			// String TMP_SEG_NAME.
			if (seg.get_name() != ToolSegGen.TMP_SEG_NAME) {
				_seg_list_model.addElement(seg);
				// its new name or colour is drawn at once
				seg.addObserver(this, "SegSelector");
			}
		} else if (m._type == ImageStack.M_DEL_SEGMENT)
			_seg_list_model.removeElement(m._obj);
		else
			repaint();
	}
}
