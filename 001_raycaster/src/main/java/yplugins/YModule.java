package yplugins;

import java.awt.Component;

/**
 * A module of a plugin; registered with MasterControl.register_module it gets a tab.
 */
public interface YModule {

	String get_module_name();

	String get_module_short_descr();

	Component get_module_interface();
}
