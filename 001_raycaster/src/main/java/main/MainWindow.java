package main;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import valnorix.GMPanel;

import main.view2d.Viewport2d;
import main.view3d.Viewport3d;

/**
 * This GUI component makes up the main window of the program, containing all other components.
 * The components are layed out as follows:
 * A 'big' split pane contains at the bottom the tool pane and the two viewports are put in another splitpane
 */

@SuppressWarnings("serial")
public final class MainWindow extends JFrame
{
  private final JPanel _tool_panel;
  private final JSplitPane _v_split_pane;
  private final JSplitPane _h_split_pane;
  private final Viewport3d _v3d;
  JFrame _screen_window;

  /**
   * Constructor for the MainWindow class. Builds the layout.
   */
  public MainWindow(String title, Viewport2d v2d, Viewport3d v3d, ToolPane tools, MenuBar menu_bar, StatusBar status_bar)
  {
    super(title);
    
    // Exit the program when the window is closed
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        // Closing this frame ends the whole JVM, including the full screen window.
        System.exit(0);
      }
    });
    
    _tool_panel = new JPanel();
    // The small minimum lets the vertical divider push the tool panel almost out of sight.
    _tool_panel.setMinimumSize(new Dimension(5, 5));
    _tool_panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
    _tool_panel.setLayout(new BorderLayout());
    _tool_panel.add(tools, BorderLayout.CENTER);
    
    GMPanel right_panel = new GMPanel();
    right_panel.add("magnifier", new Magnifier());

    right_panel.add("thread_status", ThreadStatusWindow.get_instance());

    right_panel.set_layout("<table width='100%' height='100%'>" +
        "  <tr height='1%'>" +
        "    <td>::magnifier::</td>" +
        "  </tr>" +
        "<tr anchor='north'>" +
        "    <td fill='horizontal'>::thread_status::</td>" +
        "  </tr>" +
        "</table>");
    // Width 125 fixes the right column, leaving room for the 100 pixel magnifier; height 0 leaves
    // the height to the layout.
    right_panel.setPreferredSize(new Dimension(125, 0));
    _tool_panel.add(right_panel, BorderLayout.EAST);
    
    _h_split_pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, v2d, v3d);
    _v_split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _h_split_pane, _tool_panel);
    
    _h_split_pane.setContinuousLayout(true);
    _v_split_pane.setContinuousLayout(true);
    
    // All extra width goes to the 3D viewport; all extra height goes to the viewports, so the tool
    // panel keeps its size.
    _h_split_pane.setResizeWeight(0.0);
    _v_split_pane.setResizeWeight(1.0);
    _v_split_pane.setOneTouchExpandable(true);
    
    setLayout(new BorderLayout());
    add(_v_split_pane, BorderLayout.CENTER);
    add(status_bar, BorderLayout.SOUTH);

    setJMenuBar(menu_bar);
    
    pack();
    _v3d = v3d;
    _screen_window = null;
  }
  
  /**
   * Set the layout, depending on whether the 3D viewport is full screen or not
   * 
   * @param fullscreen toggled?
   */
  public void build_layout(boolean fullscreen)
  {
    if (fullscreen)
    {
      // A component has one parent, so the 3D viewport is taken out of the split pane before it
      // moves to the full screen frame.
      _h_split_pane.remove(_v3d);
      
      // The frame and the event queue are made only once; the pushed queue then sees every key
      // event in the program for its whole run.
      if (_screen_window == null)
      {
        _screen_window = new JFrame();
        _screen_window.setUndecorated(true);
        
        Dimension screen_dim = Toolkit.getDefaultToolkit().getScreenSize();
        _screen_window.setPreferredSize(screen_dim);
        _screen_window.setMinimumSize(screen_dim);
        
        _screen_window.setLayout(new BorderLayout());
        
        // Capture keystroke ESC to switch back to windowed mode
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue()
        {
          @Override
          protected void dispatchEvent(AWTEvent event)
          {
            if (event instanceof KeyEvent)
            {
              KeyEvent keyEvent = (KeyEvent) event;
              // Only ESC while in full screen switches back, once.
              if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE && _screen_window.isVisible())
              {
                build_layout(false);
                _v3d.set_full_screen(false);
              }
            }
            // The event is always passed on, so normal key handling goes on.
            super.dispatchEvent(event);
          }
        });
      }
      
      _screen_window.add(_v3d, BorderLayout.CENTER);
      _screen_window.setVisible(true);
    }
    else
    {
      // Precondition: build_layout(true) must have run before, since only it creates
      // _screen_window.
      _screen_window.remove(_v3d);
      _screen_window.setVisible(false);
      _h_split_pane.setRightComponent(_v3d);
    }
  }
}
