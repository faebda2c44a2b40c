package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import misc.grid.RegularGrid3i;

import settings.Settings;
import settings.SettingsOwner;

/**
 * This class provides the magnifier. It can display a zoomed area around the mouse pointer.
 */
public class Magnifier extends JPanel implements SettingsOwner
{
  // Property names
  public static final String OPT_SHOW_ALL = Settings.register_bool_opt(Magnifier.class, "show all", "When set to false, only the original (background) data is magnified", true);
  /**
   * The view covers 2*x+1 source pixels per axis: a value of 3 shows 7x7 pixels stretched over the
   * 100x100 panel, about 14 screen pixels each.
   */
  public static final String OPT_ZOOM = Settings.register_int_opt(Magnifier.class, "zoom", "Zoom level, the lower the value the higher the zoom (2*x+1 pixels are shown in x and y)", 3);
//FIXME: Document all Settings

  // Info string, used when either the image or the voxel cube coordinates are out of bounds
  private static String EMPTY_STRING = "\n";

  // All static *global* (i.e. within this class) members & member classes
  private static Magnifier _instance;
  /**
   * These fields are static so that magnify() and set_image() can be static; each new Magnifier
   * resets them, so only the latest instance is served.
   */
  private static Image _img;
  private static Image _img_bg; // Image without any overlay, contains the original voxels
  private static Image _img_all; // Full image, including overlays
  private static int _x, _y; // Coordinates where the image is retrieved inside the whole picture
  private static int _pixel_dim; // Dimension of off-screen image. So to say the magnifier zoom level

  private static PicturePanel _pp;

  // Label which will show the coordinates and voxel values
  private static JTextArea _jta_info;

  /**
   * The panel only used to display the magnified image.
   * All controls are on the main panel (outer class)
   */
  private class PicturePanel extends JPanel
  {
    // Real dimension
    public static final int WINDOWDIM = 100;

    /**
     * Constructor sets dimensions and preffered layout.
     */
    public PicturePanel()
    {
      Dimension dim = new Dimension(WINDOWDIM, WINDOWDIM);
      setPreferredSize(dim);
      setMinimumSize(dim);
      setMaximumSize(dim);
    }

    /**
     * Displays the image as retrieved by the program.
     */
    @Override
    public final void paint(Graphics g)
    {
      // The source rectangle ends exclusively, hence the +1: with _pixel_dim 3 and _x 50 it spans
      // 47..53, i.e. 7 pixels.
      if (_img != null)
      {
        // Read the picture.
        g.drawImage(/*source*/  _img,
                    /*dest*/    0, 0, WINDOWDIM, WINDOWDIM,
                    /*source*/  _x - _pixel_dim,      _y - _pixel_dim,
                                _x + _pixel_dim + 1,  _y + _pixel_dim + 1,
                    Color.red, _instance);
        g.setColor(Color.white);
        // The marker is centred on the panel and sized in screen pixels, not source pixels: with
        // _pixel_dim 3 it is a 3x3 square at (49, 49).
        g.drawRect((WINDOWDIM / 2) - (_pixel_dim / 2), (WINDOWDIM / 2) - (_pixel_dim / 2), _pixel_dim, _pixel_dim);
       }
      else
      {
        g.setColor(Color.black);
        g.fillRect(0, 0, WINDOWDIM, WINDOWDIM);
      }
    }
  }

/**
 * Public constructor.
 */
  public Magnifier()
  {
    // Call constructor parent class
    super();

    // Init the Swing components
    _pp = new PicturePanel();
    _jta_info = new JTextArea(EMPTY_STRING);
    _jta_info.setEditable(false);
    _jta_info.setOpaque(false);
    _jta_info.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

    // Initialize objects
    _img_all = null;
    _img_bg = null;
    _img =  null;
    
    // Zoom is read once here; later changes arrive through settings_changed().
    _pixel_dim = Settings.get_int_option(Magnifier.class, OPT_ZOOM);

    // Set instance
    _instance = this;

    // Set Border Layout
    setLayout(new BorderLayout());
    add(_pp,        BorderLayout.NORTH);
    add(_jta_info, BorderLayout.CENTER);

    // Register the the settings class
    Settings.register_owner(this);
  }

  /**
   * Display info of the specified position
   */
  public static void magnify(int x, int y, int vc_x, int vc_y, int vc_z)
  {
    ImageStack is = MasterControl.get_is();

    // Check image boundaries
    if ((vc_x < 0) || (vc_y < 0) || (vc_z < 0) || (vc_x >= is.get_dim_x()) || (vc_y >= is.get_dim_y()) || (vc_z >= is.get_dim_z() ))
    {
      // Out of range, only the text is cleared: _x/_y keep their last values and the picture is
      // not repainted.
      _jta_info.setText(EMPTY_STRING);
      return;
    }

    // Look up the coordinates + voxel value and write to screen
    RegularGrid3i vc = is.get_voxel_cube();
    int sv = vc.get(vc_x, vc_y, vc_z);
    // The value is computed in integer arithmetic, e.g. sv 1000, slope 1, intercept -1024 gives
    // -24, shown as "-24 / 1000".
    int ou = sv * is.get_slope() + is.get_intercept();
    _jta_info.setText(new StringBuilder(" (").append(vc_x).append(", ").append(vc_y).append(", ").append(vc_z).append(")\n").append(" ").append(ou).append(" / ").append(sv).toString());

    // The position is stored only for in-range voxels; paint() reads it on the repaint below.
    _x = x;
    _y = y;

    _pp.repaint();
  }

  /**
   * Set the image to display to 'img' and redraw the panel
   * @param img_bg Original image
   * @param img_all Image with possible overlay
   */
  public static void set_image(Image img_bg, Image img_all)
  {
    _img_bg = img_bg;
    _img_all = img_all;

    // This rule must stay in step with settings_changed(), which picks the same image for the same
    // option value.
    if (Settings.get_bool_option(Magnifier.class, OPT_SHOW_ALL))
      _img = _img_all;
    else
      _img = _img_bg;

    // Only a missing background image clears the text, whatever OPT_SHOW_ALL selects.
    if (img_bg == null)
      _jta_info.setText(EMPTY_STRING);
    _pp.repaint();
  }

  /*** SettingsOwner implementation: the options of the Magnifier class ***/

  @Override
  public final String get_name() { return "Magnifier"; }

  /**
   * Names are compared with ==, so only the very String instances OPT_SHOW_ALL and OPT_ZOOM match.
   * Neither branch repaints; a change shows on the next repaint.
   */
  @Override
  public final void settings_changed(Object obj, String opt_name, Object opt)
  {
    // Determines whether only the original image or the image with overlay is displayed
    if (opt_name == OPT_SHOW_ALL)
    {
      if (Settings.get_bool_option(Magnifier.class, OPT_SHOW_ALL))
        _img = _img_all;
      else
        _img = _img_bg;
    }

    // Change the zoom level
    if (opt_name == OPT_ZOOM)
      _pixel_dim = Settings.get_int_option(Magnifier.class, OPT_ZOOM);
  }

}
