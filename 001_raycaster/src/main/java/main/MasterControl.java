package main;

import java.util.HashMap;
import java.util.LinkedList;

import main.view2d.Viewport2d;
import main.view3d.LightSettings;
import main.view3d.Viewport3d;

import misc.SVNBuildInfo;

import yplugins.YModule;
import yplugins.YModuleType;

/**
 * Central hub class, which makes all other classes accessible. It is also responsible for
 * instantiation of all GUI components and display of the main window.
 * 
 */
public final class MasterControl
{
  // Name, shown in window title
  public static String _name = "YaDiV - Yet Another Dicom Viewer";
  // Version information
  public static String _version = SVNBuildInfo.revisionNumber;
  public static String _timestamp = SVNBuildInfo.timeStamp;

  // Main window
  private static MainWindow _win;

  private static Viewport2d _v2d;

  private static Viewport3d _v3d;
  
  private static ToolPane _toolpane;

  private static MenuBar _menubar;
  
  private static StatusBar _status_bar;

  // ImageStack object to store and collect information image information
  private static ImageStack _is;
	
  private static LightSettings _lights;
  
  private static final HashMap<YModuleType, LinkedList<YModule>> _modules;
  
  /**
   * This runs at class load, so get_is() and register_module() work before create_interface().
   * Every YModuleType gets an empty list, so get_modules() returns a list for any non-null type.
   */
  static
  {
    _is = new ImageStack();
    _modules = new HashMap<YModuleType, LinkedList<YModule>>();
    for (YModuleType t : YModuleType.values())
      _modules.put(t, new LinkedList<YModule>());
  }
  
  private MasterControl()
  {
    // Not implemented, prohibits instantiation
  }

  /**
   * Creates the various components, only call this once!
   */
  public final static void create_interface()
  {
    _lights = new LightSettings();
    _v2d = new Viewport2d();
    _v3d = new Viewport3d();
    
    // Create main window
    _toolpane = new ToolPane();
    _menubar = new MenuBar();
    _status_bar = StatusBar.get_instance();
    // All components must exist before this, as the MainWindow constructor lays them out.
    _win = new MainWindow(_name + " - Beta 4 - SVN Rev. " + _version + " (" + _timestamp + ")", _v2d, _v3d, _toolpane, _menubar, _status_bar);
    // Dialogs get their parent frame before the window is shown.
    YDialogs._win = _win;
    _win.setVisible(true);
  }

  /**
   * Returns the current ImageStack object.
   * @return _is : ImageStack instance containing all image data
   */
  public final static ImageStack get_is() { return _is; }

  /**
   * Returns the status bar.
   * @return _status_bar: Status bar of the main window
   */
  public final static StatusBar get_status_bar() { return _status_bar; }

  /**
   * Returns the 2D viewport.
   * @return _v2d: Viewport for horizontal, sagital, coronal view.
   */
  public final static Viewport2d get_v2d() { return _v2d; }

  /**
   * Returns the 3D viewport.
   * @return _v3d: Viewport for 3D visualization and exploration.
   */
  public final static Viewport3d get_v3d() { return _v3d; }

  /**
   * Returns the main window.
   * @return _win: Instance of main window.
   */
  public final static MainWindow get_window() { return _win; }
  
  public static LightSettings get_lights()
  {
    return _lights;
  }
  
  public static void register_module(YModule module, YModuleType type)
  {
    // A null type finds no list and add() then throws NullPointerException.
    LinkedList<YModule> list = _modules.get(type);
    list.add(module);
    YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, module.get_module_name() + " registered at MasterControl");
  }

  public static LinkedList<YModule> get_modules(YModuleType type)
  {
    // This returns the stored list itself; changes by the caller change the registry.
    return _modules.get(type);
  }
}
