package main.tools;

import java.util.Iterator;

import javax.swing.JTabbedPane;

import valnorix.GMPanel;

import main.MasterControl;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * Panel whose tabbed pane gets one tab per plugin module.
 */
public class ToolBox extends GMPanel {
  protected final JTabbedPane _jtp;

 //C'TOR
  public ToolBox() {
    _jtp = new JTabbedPane();
  }

  //add a tab for every module of the given type
  public void add_plugin_tabs( YModuleType type ) {
    for( Iterator<YModule> module_iterator = MasterControl.get_modules( type ).iterator();
         module_iterator.hasNext(); ) {

      //get the module and add its interface as a tab
      YModule tab = module_iterator.next();
      _jtp.addTab( tab.get_module_name(), null, tab.get_module_interface(), tab.get_module_short_descr() );
    } // for
  }
} // class
