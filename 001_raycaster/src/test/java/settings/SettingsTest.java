/*
 * Tests Settings: values held per owner and per class and the change calls they trigger, saving
 * and loading a value before its option is registered, and editing an option in SettingsBrowser.
 * Settings values are static, so the tests share them; the browser test sets Saved.OPT_KEPT back
 * to 1 first, since the save test sets it to 7.
 */
package settings;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assert;
import org.junit.Test;

public class SettingsTest {

	public static class Owner implements SettingsOwner {
		/**
		 * The option is registered when the class loads, with a default of 1.
		 */
		static final String OPT_ZOOM = Settings.register_int_opt(Owner.class, "zoom", "", 1);
		final ArrayList<Object> _heard = new ArrayList<Object>();
		public String get_name() { return "owner"; }
		public void settings_changed(Object obj, String opt_name, Object opt) {
			// The comparison is by reference, so it matches only when Settings passes back the
			// very string registered here.
			if (opt_name == OPT_ZOOM)
				_heard.add(opt);
		}
	}

	public static class Other implements SettingsOwner {
		/**
		 * The same name, "zoom", is registered under another class and as a double.
		 */
		static final String OPT_ZOOM = Settings.register_double_opt(Other.class, "zoom", "", 1.0);
		final ArrayList<Object> _heard = new ArrayList<Object>();
		public String get_name() { return "other"; }
		public void settings_changed(Object obj, String opt_name, Object opt) {
			// Every call is recorded, which lets the test prove that none arrive.
			_heard.add(opt);
		}
	}

	public static class Saved {
		public static final String OPT_KEPT = Settings.register_int_opt(Saved.class, "kept", "a kept value", 1);
		public static int value() { return Settings.get_int_option(Saved.class, OPT_KEPT); }
	}

	@Test
	public void class_value_reaches_owners_of_its_class() {
		Owner plain = new Owner(), own = new Owner();
		Other other = new Other();
		Settings.register_owner(plain);
		Settings.register_owner(own);
		Settings.register_owner(other);
		// The owner's own value of 5 is reported only to that owner.
		Settings.set_int_option(own, Owner.OPT_ZOOM, 5);
		Assert.assertEquals("[5]", own._heard.toString());

		// The class value reaches owners that hold no value of their own.
		Settings.set_class_int_option(Owner.class, Owner.OPT_ZOOM, 3);
		Assert.assertEquals(3, Settings.get_int_option(plain, Owner.OPT_ZOOM));
		Assert.assertEquals("[3]", plain._heard.toString());
		// an owner with a value of its own keeps it and hears nothing
		Assert.assertEquals(5, Settings.get_int_option(own, Owner.OPT_ZOOM));
		Assert.assertEquals("[5]", own._heard.toString());
		// the same name in another class is another option
		Assert.assertEquals(1.0, Settings.get_double_option(other, Other.OPT_ZOOM), 0);
		Assert.assertTrue(other._heard.isEmpty());
	}

	@Test
	public void saved_value_waits_for_its_registration() throws Exception {
		File home = Files.createTempDirectory("settings").toFile();
		// user.home is pointed at a new temporary directory before saving.
		System.setProperty("user.home", home.getPath());
		Settings.set_option(Saved.class, Saved.OPT_KEPT, 7);
		Settings.save("SettingsTest");

		// the next start: fresh copies of the classes, the file loaded before the registration
		URL[] urls = { Settings.class.getProtectionDomain().getCodeSource().getLocation(),
				SettingsTest.class.getProtectionDomain().getCodeSource().getLocation() };
		// The platform parent loader keeps the test's own classes out, so Settings and Saved are
		// loaded again with empty statics. load runs before Saved's static initializer registers
		// OPT_KEPT, and the 7 read back shows the loaded value taken up at that registration.
		try (URLClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			cl.loadClass("settings.Settings").getMethod("load", String.class).invoke(null, "SettingsTest");
			Assert.assertEquals(7, cl.loadClass("settings.SettingsTest$Saved").getMethod("value").invoke(null));
		}
	}

	@Test
	public void browser_edits_an_option() {
		// Resets the value, which the save test may have set to 7.
		Settings.set_option(Saved.class, Saved.OPT_KEPT, 1);
		SettingsBrowser sb = new SettingsBrowser("SettingsTest");
		JTree tree = find(sb, JTree.class);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Selects the tree node named after the class Saved.
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals("Saved"))
				tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
		JOptionTextfield jtf = find(sb, JOptionTextfield.class);
		jtf.setText("42");
		// postActionEvent fires the field's action listeners as if Enter had been pressed.
		jtf.postActionEvent();
		Assert.assertEquals(42, Saved.value());
	}

	/**
	 * Depth-first search through nested containers; it returns the first match, or null if there
	 * is none, and searches a branch a second time once it holds a match.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}
}
