/*
 * Builds the tool pane after a plug-in module is registered and the program is started, then
 * checks the tab titles in order. It also checks that the lights tab keeps one editor per light as
 * lights are added and removed, and that loading a three-slice series fills labels. The last check
 * is that the histogram-range button writes the window width and centre options from the loaded
 * stack's histogram. The static find helper locates labels and buttons by exact text anywhere in
 * the component tree.
 */
package main;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import main.view3d.LightModel;

import org.junit.Assert;
import org.junit.Test;

import renderer.BGImageRenderer2d;
import settings.Settings;
import yplugins.YModule;
import yplugins.YModuleType;

public class ToolPaneTest {

	/**
	 * Depth-first search in component order over labels and buttons whose text equals the argument
	 * exactly; returns the first match, or null when no descendant matches.
	 */
	static Component find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())
					|| child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return child;
			if (child instanceof Container && find((Container) child, text) != null)
				return find((Container) child, text);
		}
		return null;
	}

	@Test
	public void tabs_show_header_window_and_modules() throws Exception {
		// Registered before Program.start and before the pane is built; the test expects this
		// module as the sixth tab, after the five built-in ones.
		MasterControl.register_module(new YModule() {
			public String get_module_name() { return "Plugged"; }
			public String get_module_short_descr() { return "a module"; }
			public Component get_module_interface() { return new JPanel(); }
		}, YModuleType.TOOL);
		// the views and lights that the tool pane is built after
		Program.start();
		ToolPane tp = new ToolPane();
		Assert.assertEquals("Info", tp.getTitleAt(0));
		Assert.assertEquals("ROI", tp.getTitleAt(1));
		Assert.assertEquals("Segmentation", tp.getTitleAt(2));
		Assert.assertEquals("Lights", tp.getTitleAt(3));
		Assert.assertEquals("Ray Casting", tp.getTitleAt(4));
		Assert.assertEquals("Plugged", tp.getTitleAt(5));

		// the lights tab has an editor for each light
		JTabbedPane editors = (JTabbedPane) ((Container) tp.getComponentAt(3)).getComponent(0);
		LightModel m = new LightModel("light 2");
		MasterControl.get_lights().add_light(m);
		Assert.assertEquals("light 2", editors.getTitleAt(1));
		MasterControl.get_lights().remove_light(m);
		Assert.assertEquals(1, editors.getTabCount());

		File dir = Files.createTempDirectory("series").toFile();
		ImageStackTest.write_series(dir, "1.2.3.4", 3);
		ImageStack is = ImageStackTest.load(new File(dir, "1.2.3.4_0"));
		// Only the labels matter here; the loaded stack is kept to read its histogram below.
		Assert.assertNotNull(find(tp, "Test^Patient"));
		Assert.assertNotNull(find(tp, "3 (4 x 3)"));

		// the window becomes the range of the histogram
		((AbstractButton) find(tp, "Use Histogram Range")).doClick();
		VoxelCubeHistogram vch = is.get_vch();
		// Width is the span of nonzero histogram indices and centre their integer midpoint minus
		// 1024; for example min 100 and max 300 give width 200 and centre 200 - 1024 = -824.
		Assert.assertEquals(vch._max_nonzero_index - vch._min_nonzero_index,
				Settings.get_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH));
		Assert.assertEquals((vch._min_nonzero_index + vch._max_nonzero_index) / 2 - 1024,
				Settings.get_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER));
	}
}
