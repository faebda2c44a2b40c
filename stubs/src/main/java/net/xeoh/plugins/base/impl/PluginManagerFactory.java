/*
 * Stand-in, written for this project, for the plugin manager factory of the JSPF plugin
 * framework, which no registry serves. It offers only the call the program makes.
 */
package net.xeoh.plugins.base.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.xeoh.plugins.base.PluginManager;

/**
 * Makes plugin managers. A plugin jar names its plugin classes, one a line, in the entry
 * META-INF/services/net.xeoh.plugins.base.Plugin; the manager creates one object of each with
 * its constructor without arguments, in which the plugin registers what it offers.
 */
public class PluginManagerFactory {

	private static final String PLUGIN_LIST = "META-INF/services/net.xeoh.plugins.base.Plugin";

	private PluginManagerFactory() {
	}

	public static PluginManager createPluginManager() {
		return new PluginManager() {
			public void addPluginsFrom(URI url) {
				File f = new File(url);
				File[] jars = f.isDirectory() ? f.listFiles() : new File[] { f };
				if (jars == null)
					return;
				for (File jar : jars)
					if (jar.isFile() && jar.getName().endsWith(".jar"))
						load(jar);
			}
		};
	}

	private static void load(File jar) {
		try (JarFile jf = new JarFile(jar)) {
			ZipEntry list = jf.getEntry(PLUGIN_LIST);
			if (list == null)
				return;
			ArrayList<String> names = new ArrayList<String>();
			try (InputStream in = jf.getInputStream(list);
					BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line = br.readLine(); line != null; line = br.readLine())
					if (line.trim().length() > 0 && !line.trim().startsWith("#"))
						names.add(line.trim());
			}
			ClassLoader cl = new URLClassLoader(new URL[] { jar.toURI().toURL() },
					PluginManagerFactory.class.getClassLoader());
			for (String name : names)
				cl.loadClass(name).getConstructor().newInstance();
		} catch (Exception e) {
			System.err.println("PluginManager: could not load the plugins of " + jar + ": " + e);
		}
	}
}
