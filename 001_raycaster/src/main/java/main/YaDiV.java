/*
 * Program entry point and owner of the top-level settings. A static initializer tries to set the
 * Nimbus look and feel and registers the default directories and the thread-timing switch. main
 * then configures log4j, loads the saved settings, ends the program if Java3D classes are missing,
 * and loads plugins. It then queues interface creation on the Swing event thread. report is the
 * shared sink for errors and timings.
 */
package main;

import gui.MyHTMLPane;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import valnorix.ValnoRix;

import misc.StopWatch;
import misc.grid.BitCube;

import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.impl.PluginManagerFactory;

import org.apache.log4j.PropertyConfigurator;

import settings.Settings;
import settings.SettingsOwner;

public class YaDiV implements SettingsOwner {

	//
	// constants
	//
	public enum ReportType { REPORT_TIME, REPORT_ERROR, REPORT_DEBUG }
	/**
	 * Filled by the static block below, so they hold their keys before any code reads them,
	 * including the file dialogs in YDialogs.
	 */
	public static final String OPT_DEF_DIR;
	// whether to measure thread times or not
	public static final String OPT_MEASURE_TIMES;
	// directories for the segmentation files
	public static final String OPT_DEF_SEG_DIR;
	// directory for importing images
	public static final String OPT_DEF_IMPORT_DIR;
	
	static {
		try {
		  // If the look and feel cannot be set, the exception is ignored and Swing keeps its
		  // default.
		  UIManager.setLookAndFeel(
				"com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel" );
		} catch (Exception e) {}			
			
		// Each default directory starts at the user's home directory until the stored settings
		// hold another value.
		OPT_DEF_DIR = Settings.register_str_opt(YaDiV.class,
				"Default DICOM Directory", 
				"The default directory that is used for the DICOM file dialog",
				System.getProperty("user.home"));
		OPT_MEASURE_TIMES = Settings.register_bool_opt(YaDiV.class,
				"Measure Thread Times", 
				"If enabled, all threads report the time between start_thread() and end_thread()",
				false);
		OPT_DEF_SEG_DIR = Settings.register_str_opt(YaDiV.class,
				"Default Segment Directory", 
				"The default directory that is used for the segment file dialog",
				System.getProperty("user.home"));
		OPT_DEF_IMPORT_DIR = Settings.register_str_opt(YaDiV.class,
				"Default Import Directory", 
				"The default directory that is used for the Import file dialog",
				System.getProperty("user.home"));
	} // static block
	
	//
	// methods
	//
	public static void check_java3d() {
		BitCube bc = new BitCube(10,10,10);
		// The BitCube serves only to reach a class loader; asking it for a Java3D class shows
		// whether the library is on the class path.
		ClassLoader classLoader = bc.getClass().getClassLoader();
	    try {
	    	classLoader.loadClass("javax.media.j3d.BoundingSphere");
	    } catch (ClassNotFoundException e) {
	    	// no java3d
			MyHTMLPane myhtml_no_java3d = new MyHTMLPane();
			myhtml_no_java3d.setText(
					"YaDiV could not start - you need to install Java3D first. " +
					"You can download the latest version from " +
					"<a href=\"https://java3d.dev.java.net/\">" +
					"https://java3d.dev.java.net/" + "</a>");
			JOptionPane.showMessageDialog(null, myhtml_no_java3d, "Critical Error", 
			  JOptionPane.ERROR_MESSAGE);
			// Exits with status 0 once the user closes the message.
			System.exit(0);	    	
	    } 
	}
	
	public static void report(ReportType type, String message) {
		// always print everything
		System.out.println(message);
	} // report()
	
	public static void main(String[] args) {
		
		
		// The configuration file is looked up relative to the working directory.
		PropertyConfigurator.configure("log4j.properties");
		
		// settings are loaded before the UI is created
		Settings.load("YaDiV");
		
		// Java3D is required
		check_java3d();
		
	    // Plugins are collected from the plugins directory relative to the working directory.
	    PluginManager pm = PluginManagerFactory.createPluginManager();
	    pm.addPluginsFrom(new File("plugins/").toURI());
	    
		// ValnoRix settings
		ValnoRix.REPORT_TOTAL_TIME = false;
		
		// The interface is built later on the event dispatch thread, so main returns before it
		// exists; the printed time covers create_interface alone.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StopWatch sw = new StopWatch(true);
				MasterControl.create_interface();
				System.out.println("Create Interface Total Time: " + sw);
			}
		});
		// endsWith means any single argument ending in -exit, such as --exit, triggers this, and
		// main does not wait for the queued interface task.
		if (args.length == 1)
			if (args[0].endsWith("-exit")) {
				// exit directly when called with -exit
				System.exit(1);
		}
	} // main

	@Override
	public String get_name() {
		return "YaDiV";
	}

	/**
	 * No reaction is needed here because callers such as YDialogs read the options through
	 * Settings each time they use them.
	 */
	@Override
	public void settings_changed(Object opt_key, String opt_name, Object opt) {
	}

} // class YaDiV
