package main.tools;

import gui.SegSelector;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import main.MasterControl;
import main.Segment;
import main.seggen.SegGenActiveContour;
import main.seggen.SegGenBoundingBox;
import main.seggen.SegGenEdge;
import main.seggen.SegGenManual;
import main.seggen.SegGenMisc;
import main.seggen.SegGenRange;
import main.seggen.SegGenRegionGrow;

import yplugins.YModuleType;

/**
 * The segmentation tool: a tab for each generator, all writing into the selection segment, and
 * beside them the segments with buttons that add the selection to the chosen segment or take it
 * out of it.
 */
@SuppressWarnings("serial")
public class ToolSegGen extends ToolBox {

	/**
	 * Name of the selection segment that the generators write into. Names are compared with ==,
	 * so it must stay a literal.
	 */
	public static final String TMP_SEG_NAME = "selection";

	private final SegSelector _seg_sel = new SegSelector();

	public ToolSegGen() {
		final Segment tmp = MasterControl.get_is().get_segment(TMP_SEG_NAME);
		_jtp.addTab("Range", new SegGenRange(tmp));
		_jtp.addTab("Region Grow", new SegGenRegionGrow(tmp));
		_jtp.addTab("Edge", new SegGenEdge(tmp));
		_jtp.addTab("Manual", new SegGenManual(tmp));
		_jtp.addTab("Active Contour", new SegGenActiveContour(tmp));
		_jtp.addTab("Misc", new SegGenMisc(tmp));
		_jtp.addTab("Bounding Box", new SegGenBoundingBox(tmp));
		add_plugin_tabs(YModuleType.SEGMENTATION);

		JButton jb_add = move_button("Add selection", "Adds the selection to the chosen segment", tmp, true);
		JButton jb_del = move_button("Take out selection", "Removes the selection from the chosen segment", tmp, false);
		add("_jtp", _jtp);
		add("_seg_sel", _seg_sel);
		add("jb_add", jb_add);
		add("jb_del", jb_del);
		set_layout("<table width='100%' height='100%' cellpadding='2' border='0'>"
				+ "<tr><td rowspan='3' width='99%' fill='both'>::_jtp::</td><td width='1%' fill='both'>::_seg_sel::</td></tr>"
				+ "<tr><td fill='horizontal'>::jb_add::</td></tr>"
				+ "<tr><td fill='horizontal'>::jb_del::</td></tr>"
				+ "</table>");
	}

	/**
	 * A button that adds the selection to the chosen segment, or takes it out of it.
	 */
	private JButton move_button(String text, String tip, final Segment tmp, final boolean add) {
		JButton jb = new JButton(text);
		jb.setToolTipText(tip);
		jb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Segment seg = _seg_sel.get_selected_segment();
				if (seg == null) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				if (add)
					seg.get_bc().add(tmp.get_bc());
				else
					seg.get_bc().del(tmp.get_bc());
				seg.new_data(true);
			}
		});
		return jb;
	}
}
