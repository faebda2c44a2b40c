/*
 * Builds the tool area's tabs once, in the constructor. Fixed tabs for info, ROI, segmentation,
 * lights and ray casting come first, then one tab for each TOOL module, using the module's name
 * and panel and its short description as the tooltip. The lights tab keeps one editor per light by
 * observing MasterControl's light settings and reacting to the added, removed and cleared
 * messages.
 */
package main;

import gui.ROIPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import main.tools.ToolInfo;
import main.tools.ToolRayCasting;
import main.tools.ToolSegGen;
import main.view3d.LightEditor;
import main.view3d.LightModel;
import main.view3d.LightSettings;

import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * The tabs of the tool area: header information, the grey window, segmentation, the lights, ray
 * casting, and one tab per module registered as a tool.
 */
@SuppressWarnings("serial")
public class ToolPane extends JTabbedPane {

	/**
	 * An editor for each light of the 3D view, following lights as they come and go, and a
	 * button for a new light.
	 */
	private static final class LightsTab extends JPanel implements YObserverWantsAWTThread {
		private final JTabbedPane _editors = new JTabbedPane();

		LightsTab() {
			super(new BorderLayout());
			// Editors are made here for the lights that exist when the tab is built; later lights
			// arrive as M_LIGHT_ADDED messages.
			for (LightModel m : MasterControl.get_lights().values())
				_editors.addTab(m.get_name(), new LightEditor(m, null));
			JPanel buttons = new JPanel();
			buttons.add(new JButton(new AbstractAction("New light...") {
				public void actionPerformed(ActionEvent e) {
					YDialogs.light_dialog(null);
				}
			}));
			add(_editors, BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
			MasterControl.get_lights().addObserver(this, "ToolPane Lights");
		}

		public void update(YObservable o, Message m) {
			// Both the removed and the added message first drop every editor whose light has the
			// message's name, so adding a light under an existing name replaces its editor instead
			// of duplicating it. The loop counts downwards so that removeTabAt leaves the indices
			// still to be checked valid.
			if (m._type == LightSettings.M_LIGHT_REMOVED || m._type == LightSettings.M_LIGHT_ADDED)
				for (int i = _editors.getTabCount() - 1; i >= 0; i--)
					if (((LightEditor) _editors.getComponentAt(i))._model.get_name().equals(((LightModel) m._obj).get_name()))
						_editors.removeTabAt(i);
			if (m._type == LightSettings.M_LIGHT_ADDED) {
				LightModel model = (LightModel) m._obj;
				_editors.addTab(model.get_name(), new LightEditor(model, null));
				// This selects the new editor, which the addTab above placed last.
				_editors.setSelectedIndex(_editors.getTabCount() - 1);
			}
			if (m._type == LightSettings.M_LIGHTS_CLEARED)
				_editors.removeAll();
		}
	}

	public ToolPane() {
		// The tiny minimum size lets the enclosing layout shrink the tab pane down to 5 x 5
		// pixels.
		setMinimumSize(new Dimension(5, 5));
		addTab("Info", new ToolInfo());
		addTab("ROI", new ROIPanel(null, false, "ROI"));
		addTab("Segmentation", new ToolSegGen());
		addTab("Lights", new LightsTab());
		addTab("Ray Casting", new ToolRayCasting());
		// Module tabs follow the fixed tabs, in the order that get_modules returns the modules.
		for (YModule m : MasterControl.get_modules(YModuleType.TOOL))
			addTab(m.get_module_name(), null, m.get_module_interface(), m.get_module_short_descr());
	}
}
