/*
 * Stand-in, written for this project, for the plugin manager of the JSPF plugin framework,
 * which no registry serves. It offers only the call the program makes.
 */
package net.xeoh.plugins.base;

import java.net.URI;

/**
 * Loads plugins.
 */
public interface PluginManager {

	/**
	 * Loads the plugins of the jars in the folder (or of the jar) at url. A missing folder is no
	 * error.
	 */
	void addPluginsFrom(URI url);
}
