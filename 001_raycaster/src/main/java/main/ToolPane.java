package main;

import gui.ROIPanel;

import java.awt.Dimension;

import javax.swing.JTabbedPane;

import main.tools.ToolInfo;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * The tabs of the tool area: header information, the grey window, and one tab per module
 * registered as a tool.
 */
@SuppressWarnings("serial")
public class ToolPane extends JTabbedPane {

	public ToolPane() {
		setMinimumSize(new Dimension(5, 5));
		addTab("Info", new ToolInfo());
		addTab("ROI", new ROIPanel(null, false, "ROI"));
		for (YModule m : MasterControl.get_modules(YModuleType.TOOL))
			addTab(m.get_module_name(), null, m.get_module_interface(), m.get_module_short_descr());
	}
}
