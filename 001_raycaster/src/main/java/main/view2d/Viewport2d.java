/*
 * Shows one slice of the loaded volume in a zoomable panel and turns left-button mouse input into
 * seed selection, brush painting or erasing, or translation of the temporary segment. The view
 * mode decides which two volume axes become the image width and height and which axis the slice
 * index runs along. Depth-ordered 2d renderers each produce a layer image; these are cached in
 * _layer_imgs and composited into _bimg by render_all, which either re-renders every visible layer
 * or only recomposites the cached ones. The class observes the ImageStack and its renderers, and
 * their messages drive re-allocation and redrawing. reallocate must run after a view mode change
 * and before rendering, because the size of _bimg depends on the mode.
 */
package main.view2d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.ImageStack;
import main.Magnifier;
import main.MasterControl;
import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.Viewport;
import main.seggen.SegGen;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.BitMask;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import renderer.BBoxRenderer2d;
import renderer.BGImageRenderer2d;
import renderer.Renderer2d;
import renderer.SegRenderer2d;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Registers itself as a settings owner and as an observer of the ImageStack and of each renderer
 * it adds.
 */
public final class Viewport2d	extends Viewport
				implements SettingsOwner
{
  /**
   * Settings
   */
  public static final String
  OPT_SCALE_FUNC = Settings.register_enum_opt(
	Viewport2d.class,
	"scale function",
	"Sets the quality of the scaling",
	ScaleFuncType.SCALE_FAST);

  /**
   * Written back by the PanelListener whenever the zoomer changes its zoom, and read by reallocate
   * when a new image is handed to the zoomer.
   */
  public static final String
  OPT_ZOOM = Settings.register_double_opt(
	Viewport2d.class,
	"zoom",
	"Zoom level",
	1.0);

  /**
   * settings_changed keeps this option in [0, 0.5]. The previous slice gets alpha 255*a/(1-a) and
   * the next slice gets 255*a; for example, a = 0.25 gives 85 and 63.
   */
  public static final String
  OPT_NEAR_ALPHA = Settings.register_double_opt(
	Viewport2d.class,
	"near slice alpha",
	"Render intensity of the next and previous slice. Values from 0 to "+
	" 0.5",
	0.0);

  //--------------------------------------------------------------------
  //
  // Viewing modes (Transversal, Sagittal, Frontal)
  //
  //--------------------------------------------------------------------
  public static final int
  VIEWMODE_T = 0,
  VIEWMODE_S = 1,
  VIEWMODE_F = 2;

  /**
   * Indexed by the VIEWMODE_* constants.
   */
  public static final String[]
  VIEWMODE_STR = { "Transversal",
		   "Sagittal",
		   "Frontal" };

  //--------------------------------------------------------------------
  //
  // Action modes
  //
  //--------------------------------------------------------------------
  public static final int
  MODE_XYZ   = 0,
  MODE_DRAW  = 1,
  MODE_ERASE = 2,
  MODE_TRANS = 3;

  //--------------------------------------------------------------------
  //
  // data
  //
  //--------------------------------------------------------------------
  private final ImageZoomer _izoom;

  /**
   * Lists one entry per slice of the current view mode; picking an entry makes that slice active
   * in the ImageStack.
   */
  private final SliceSelector _img_sel;
  /**
   * Holds a single placeholder until set_view_mode fills it with one padded name per slice.
   */
  private final DefaultListModel _slice_names;

  private int _viewmode;
  /**
   * Slice index along the axis perpendicular to the view: z for transversal, x for sagittal and y
   * for frontal.
   */
  private int _active_image_index;

  private final Viewport2dToolbar _view2d_toolbar;

  /**
   * Also serves as the membership test in add_renderer, so each renderer can be added only once.
   */
  private final Hashtable<Renderer2d, Integer> _layer_depths;
  /**
   * Last rendered image per layer; render_all(false) draws these without rendering again, so every
   * layer in _layers needs an entry here.
   */
  private final Hashtable<Renderer2d, Image>   _layer_imgs;
  /**
   * One renderer per segment, created on M_NEW_SEGMENT and when the temporary segment first
   * appears.
   */
  private final Hashtable<Segment,SegRenderer2d> _seg_renderers;

  /**
   * Kept sorted by ascending depth and drawn in that order, so higher depths paint on top. The
   * depths used are 0 for the background, 1 and 2 for the neighbour slices, 10 and up for
   * segments, and 100 for the bounding box.
   */
  private final LinkedList<Renderer2d> _layers;

  private final BBoxRenderer2d _seg_bbox_renderer;
  private final BGImageRenderer2d _bg_img_renderer;
  /**
   * Neighbour-slice renderers at offsets -1 and +1; they are layers only while the near-slice
   * alpha is non-zero.
   */
  private final BGImageRenderer2d _below_renderer;
  private final BGImageRenderer2d _above_renderer;

  private int _action_mode;
  /**
   * Must be set before any drawing, since seg_draw reads its dimensions without a check.
   */
  private BitMask _brush_mask;
  /**
   * Must be set before switching to draw or erase mode, because update_paint_cursor reads its
   * size.
   */
  private Image _brush_cursor_img;

  private boolean _use_brush_variance = false;
  private double  _brush_variance;
  /**
   * Grey-value range captured on mouse press from the voxel under the cursor; it stays fixed for
   * the whole drag.
   */
  private int     _brush_min;
  private int     _brush_max;

  /**
   * The zoom center in pixel coordinates.
   *
   * One value is kept per volume axis, so the center of the axes not
   * shown in the current view mode is preserved when switching modes.
   */
  private double _zoom_center_x;
  /**
   * Transversal uses x and y, sagittal uses y and z, frontal uses x and z.
   */
  private double _zoom_center_y;
  private double _zoom_center_z;

  /**
   * The image all visible layers are composited into and which is
   * displayed by the ImageZoomer.
   */
  private BufferedImage _bimg;

  /**
   * Represents the position of the mouse in the 2d view during the dragging
   * of the segmentation. It is used to translate the selected segment.
   */
  private int _last_x;
  private int _last_y;
  private int _last_z;
  /**
   * Time of the last applied translation, used to apply at most one translation step every 10 ms
   * or more.
   */
  private long _last_time = 0;

  //--------------------------------------------------------------------
  //
  // gui helper
  //
  //--------------------------------------------------------------------
  private final PanelListener _pl;

  //--------------------------------------------------------------------
  //
  // Methods
  //
  //--------------------------------------------------------------------

  final public void seg_draw(int      x,
			     int      y,
			     int      z,
			     boolean  varianceToggled,
			     boolean  eraseToggled)
  {
    // Sets or clears the voxels of the temporary segment's bit cube that lie under the brush mask
    // centred on (x, y, z), within the current slice only. The area is clipped to the
    // segment-generator bounding box, and listeners get a bounded change.
    final ImageStack is = MasterControl.get_is();
    final Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);
    final BitCube bc = tmp_seg.get_bc();
    final RegularGrid3i vc = is.get_voxel_cube();
    // XOR with Ctrl: draw mode sets bits unless Ctrl is held, and erase mode clears bits unless
    // Ctrl is held, in which case it sets them.
    final boolean draw_or_clear =  (_action_mode==MODE_DRAW) ^ eraseToggled;
    final boolean use_brush_variance = _use_brush_variance ^ varianceToggled;
    // bb_max is inclusive, which is why the upper loop bounds below are clipped to bb_max+1 as
    // exclusive limits.
    final int[] bb_min = SegGen.get_real_bb_min();
    final int[] bb_max = SegGen.get_real_bb_max();

    if (_viewmode == VIEWMODE_T)
    {
      // Brush extent centred on x; a 5-wide mask at x=10 gives ix_min 8 and exclusive ix_max 13,
      // which covers voxels 8 to 12.
      int ix_min = x - (_brush_mask.get_dim_x()-1)/2;
      int iy_min = y - (_brush_mask.get_dim_y()-1)/2;
      int ix_max = x + (_brush_mask.get_dim_x()+1)/2;
      int iy_max = y + (_brush_mask.get_dim_y()+1)/2;

      // The upper bounds are exclusive, so the clip uses bb_max+1.
      if (ix_max > bb_max[0]+1)
        ix_max = bb_max[0]+1;

      if (iy_max > bb_max[1]+1)
        iy_max = bb_max[1]+1;

      // Only the loop start is clipped; ix_min stays unclipped so the mask index ix-ix_min stays
      // aligned. For example, ix_min=-2 with bb_min 0 starts the loop at 0 with mask column 2.
      int cix_min = (ix_min < bb_min[0]) ? bb_min[0] : ix_min;
      int ciy_min = (iy_min < bb_min[1]) ? bb_min[1] : iy_min;

      for (int iy=ciy_min; iy<iy_max; ++iy)
        for (int ix=cix_min; ix<ix_max; ++ix)
	  if (_brush_mask.getXY(ix-ix_min, iy-iy_min))
	    if (use_brush_variance)
	    {
	      // With variance on, only voxels whose grey value lies in [_brush_min, _brush_max]
	      // change.
	      int value = vc.get(ix, iy, z);

	      if (value >= _brush_min && value <= _brush_max)
	        bc.setXYZ(ix, iy, z, draw_or_clear);
	    }
	    else
	      bc.setXYZ(ix, iy, z, draw_or_clear);

      // Region as {xmin, ymin, zmin, xmax, ymax, zmax}; the slice coordinate is repeated as both
      // min and max, and the in-plane maxima are the exclusive loop bounds.
      int[] bb = {cix_min, ciy_min, z, ix_max, iy_max, z};

      tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
    }
    else if (_viewmode == VIEWMODE_S)
    {
      // In sagittal mode the mask's x axis runs along volume y and its y axis along volume z,
      // while the slice stays fixed at x.
      int iy_min = y - (_brush_mask.get_dim_x()-1)/2;
      int iz_min = z - (_brush_mask.get_dim_y()-1)/2;
      int iy_max = y + (_brush_mask.get_dim_x()+1)/2;
      int iz_max = z + (_brush_mask.get_dim_y()+1)/2;

      if (iy_max > bb_max[1]+1)
        iy_max = bb_max[1]+1;

      if (iz_max > bb_max[2]+1)
        iz_max = bb_max[2]+1;

      final int ciy_min = (iy_min < bb_min[1]) ? bb_min[1] : iy_min;
      final int ciz_min = (iz_min < bb_min[2]) ? bb_min[2] : iz_min;

      for (int iy=ciy_min; iy<iy_max; ++iy)
        for (int iz=ciz_min; iz<iz_max; ++iz)
	  if (_brush_mask.getXY(iy-iy_min, iz-iz_min))
	    if (use_brush_variance)
	    {
	      int value = vc.get(x, iy, iz);

	      if (value >= _brush_min && value <= _brush_max)
	        bc.setXYZ(x, iy, iz, draw_or_clear);
	    }
	    else
	      bc.setXYZ(x, iy, iz, draw_or_clear);

      // Here x is the fixed slice coordinate, so it appears as both the min and max of the region.
      int[] bb = {x, ciy_min, ciz_min, x, iy_max, iz_max};

      tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
    }
    else
    {
      // In frontal mode the mask's x axis runs along volume x and its y axis along volume z, while
      // the slice stays fixed at y.
      int ix_min = x - (_brush_mask.get_dim_x()-1)/2;
      int iz_min = z - (_brush_mask.get_dim_y()-1)/2;
      int ix_max = x + (_brush_mask.get_dim_x()+1)/2;
      int iz_max = z + (_brush_mask.get_dim_y()+1)/2;

      if (ix_max > bb_max[0]+1)
        ix_max = bb_max[0]+1;

      if (iz_max > bb_max[2]+1)
        iz_max = bb_max[2]+1;

      final int cix_min = (ix_min < bb_min[0]) ? bb_min[0] : ix_min;
      final int ciz_min = (iz_min < bb_min[2]) ? bb_min[2] : iz_min;

      for (int iz=ciz_min; iz<iz_max; ++iz)
        for (int ix=cix_min; ix<ix_max; ++ix)
	  if (_brush_mask.getXY(ix-ix_min, iz-iz_min))
	    if (use_brush_variance)
	    {
	      int value = vc.get(ix, y, iz);

	      if (value >= _brush_min && value <= _brush_max)
	        bc.setXYZ(ix, y, iz, draw_or_clear);
	    }
	    else
	      bc.setXYZ(ix, y, iz, draw_or_clear);

      // Here y is the fixed slice coordinate, so it appears as both the min and max of the region.
      int[] bb = {cix_min, y, ciz_min, ix_max, y, iz_max};

      tmp_seg.new_data(new SegChangeInfo(SegChangeInfo.BOUNDED_CHANGE, bb), true);
    }
  }

  /**
   * Replaces only the mask; the displayed cursor image stays as it was.
   */
  final public void set_brush_mask(final BitMask bm)
  {
    _brush_mask = bm;
  }

  final public void set_brush_mask_cursor(final BitMask bm,
					  final Image  img)
  {
    _brush_mask = bm;
    _brush_cursor_img = img;

    // Rebuilds the cursor, because in draw and erase modes it is derived from the new cursor
    // image.
    update_paint_cursor();
  }

  /**
   * The PanelListener listens to events originating from the ImageZoomer.
   *
   * The MouseListener listens to mouse presses in the ImageZoomer. Dependent
   * on the action mode the seed voxel is set in the ImageStack, the
   * segmentation is drawn or erased, or a translation of the segmentation
   * is started.
   *
   * The MouseMotionListener listens to mouse dragging events in the
   * ImageZoomer and continues drawing, erasing or translating while the
   * first mouse button is held down.
   *
   * The PropertyChangeListener stores zoom factor and zoom center changes
   * of the ImageZoomer.
   */
  public class PanelListener implements MouseListener,
					MouseMotionListener,
					PropertyChangeListener
  {
    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * Turns the magnifier on when the mouse enters the panel, if the stack is stable.
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
      update_magnifier_state();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseDragged(MouseEvent me)
    {
      // Extended modifiers are used because BUTTON1_DOWN_MASK reports the button held during the
      // drag.
      int modifiers = me.getModifiersEx();

      // Only left-button drags over the image change anything; the magnifier update and repaint
      // below run in every case.
      if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0 && is_inside(me))
      {
        Voxel v = new Voxel();
        convert_panel_pos_to_voxel(me.getX(), me.getY(), v);

        if (_action_mode == MODE_DRAW || _action_mode == MODE_ERASE)
        {
          // Ctrl inverts draw/erase and Shift inverts brush-variance use.
          boolean erase_toggled  = (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0;
          boolean variance_toggled = (modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0;

          seg_draw(v._x, v._y, v._z, variance_toggled, erase_toggled);
        }
        else if (_action_mode == MODE_TRANS)
        {
          // Events within 10 ms of the last step are skipped without updating _last_*, so the
          // movement builds up and is applied in full at the next accepted event.
          if (System.currentTimeMillis()-_last_time > 10)
	  {
	    _last_time = System.currentTimeMillis();

            ImageStack        is = MasterControl.get_is();
	    Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);

	    // Moves by the offset since the last applied position; from (10,20,5) to (13,18,5) gives
	    // (3,-2,0). The slice axis offset is always 0 because that coordinate is the fixed active
	    // index.
	    tmp_seg.translate(v._x-_last_x, v._y-_last_y, v._z-_last_z);

	    _last_x = v._x;
	    _last_y = v._y;
	    _last_z = v._z;
	  }
        }
      }

      // Runs for every drag, including drags outside the image, to keep the magnifier and the view
      // current.
      update_magnifier_position();
      repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
      update_magnifier_position();
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      update_magnifier_state();
    }

    @Override
    public void mousePressed(final MouseEvent me)
    {
      int modifiers = me.getModifiersEx();

      // Presses with the left button outside the image are ignored.
      if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0 && is_inside(me))
      {
        Voxel v = new Voxel();
        convert_panel_pos_to_voxel(me.getX(), me.getY(), v);

        ImageStack  is = MasterControl.get_is();

        if (_action_mode == MODE_DRAW || _action_mode == MODE_ERASE)
	{
	  boolean erase_toggled  = (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0;
	  boolean variance_toggled = (modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0;

	  RegularGrid3i vc  = is.get_voxel_cube();
          // Grey value under the press, used as the centre of the variance range for this stroke.
          int           brush_value = vc.get(v._x, v._y, v._z);

	  // Symmetric range relative to the value, truncated to int; value 200 with variance 0.1 gives
	  // 180 to 220. The range is computed even when variance is off, so Shift can enable it during
	  // the drag.
	  _brush_min = brush_value - (int)(_brush_variance*brush_value);
	  _brush_max = brush_value + (int)(_brush_variance*brush_value);

	  seg_draw(v._x, v._y, v._z, variance_toggled, erase_toggled);
        }
        else if (_action_mode == MODE_XYZ)
        {
          Voxel seed = new Voxel(v._x, v._y, v._z);

          // Shift calls add_or_remove_seed; otherwise set_seed replaces the seed.
          if (me.isShiftDown())
            is.add_or_remove_seed(seed);
          else
            is.set_seed(seed);
        }
        else if (_action_mode == MODE_TRANS)
	{
	  // Start point of a translation; mouseDragged applies offsets relative to it.
	  _last_x = v._x;
	  _last_y = v._y;
	  _last_z = v._z;
        }
      }

      // Runs for every press, whether or not it changed anything.
      update_magnifier_position();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
      // Zoom Factor
      Settings.set_double_option(Viewport2d.this,
			     Viewport2d.OPT_ZOOM,
			     _izoom.get_zoom_factor());
      // The zoomer reports a 2d centre; it is stored on the two volume axes of the current view.
      set_zoom_center_2d(_izoom.get_zoom_center_x(), _izoom.get_zoom_center_y());
      update_magnifier_position();
    }

    /**
     * Uses the same axis mapping as convert_panel_pos_to_voxel; the centre on the slice axis is
     * left unchanged, so it is kept for the other modes.
     */
    private void set_zoom_center_2d(double center_x_new, double center_y_new)
    {
      if (_viewmode == VIEWMODE_T)
      {
        _zoom_center_x = center_x_new;
        _zoom_center_y = center_y_new;
      }
      else if (_viewmode == VIEWMODE_S)
      {
        _zoom_center_y = center_x_new;
        _zoom_center_z = center_y_new;
      }
      else
      {
        _zoom_center_x = center_x_new;
        _zoom_center_z = center_y_new;
      }
    }
  }

  public Viewport2d()
  {
    // Registers before the options below are read through this owner.
    Settings.register_owner(this);

    //----------------------------------------------------------------
    //
    // allocations and GUI init
    //
    //--------------------------------------------------------------------
    _izoom = new ImageZoomer();
    // The panel can shrink to a quarter of its default size.
    _izoom.setMinimumSize(new Dimension(DEF_WIDTH/4, DEF_HEIGHT/4));
    _izoom.setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));

    _pl = new PanelListener();
    _izoom.addMouseListener(_pl);
    _izoom.addMouseMotionListener(_pl);
    _izoom.addPropertyChangeListener(_pl);

    _izoom.set_scale_function((ScaleFuncType)Settings.get_enum_option(this, Viewport2d.OPT_SCALE_FUNC));

    // _bimg must exist before add_renderer is called below, because add_renderer runs render_all.
    reallocate();

    _slice_names = new DefaultListModel<String>();
    // Placeholder until set_view_mode lists the real slices.
    _slice_names.addElement(" ----- ");

    _action_mode = MODE_XYZ;
    _img_sel = new SliceSelector(_slice_names);
    _img_sel.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        int slice_index = _img_sel.getSelectedIndex();
        ImageStack is = MasterControl.get_is();

        // render_all selects the active slice in code, which fires this listener; the index check
        // prevents that from calling set_active_image again.
        if (slice_index >= 0 && slice_index != _active_image_index)
          is.set_active_image(_viewmode, slice_index);
      }
    });

    _layer_depths = new Hashtable<Renderer2d, Integer>();
    _layer_imgs = new Hashtable<Renderer2d, Image>();
    _layers = new LinkedList<Renderer2d>();

    _seg_renderers = new Hashtable<Segment,SegRenderer2d>();

    setLayout(new BorderLayout());

    JCheckBox jbc = new JCheckBox("Show Selection", true);
    jbc.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        boolean show = (e.getStateChange() == ItemEvent.SELECTED);
	Viewport2d.this.show_seg(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME), show);
      }
    });

    _view2d_toolbar = new Viewport2dToolbar(this);

    JPanel title_panel = new JPanel();
    title_panel.setLayout(new BorderLayout());

    title_panel.add(new JLabel("  View 2d"), BorderLayout.CENTER);
    title_panel.add(_view2d_toolbar, BorderLayout.EAST);

    setLayout(new BorderLayout());

    add(title_panel, BorderLayout.NORTH);
    add(_izoom, BorderLayout.CENTER);
    add(_img_sel, BorderLayout.EAST);

    // Read once here; later changes go through settings_changed.
    double alpha = Settings.get_double_option(this, OPT_NEAR_ALPHA);

    _bg_img_renderer = new BGImageRenderer2d("BGIR View2d");
    // The alpha values depend on the formula; for example, alpha 0.2 gives 63 for the previous
    // slice and 51 for the next.
    _below_renderer = new BGImageRenderer2d("below",-1,(int) (255*alpha/(1-alpha)));
    _above_renderer = new BGImageRenderer2d("above",1,(int) (255*alpha));

    // The background at depth 0 is drawn first, so the other layers appear over it.
    add_renderer(_bg_img_renderer, 0);

    // Neighbour slices become layers only when their alpha is non-zero; settings_changed adds or
    // removes them later.
    if (alpha != 0.0)
    {
      add_renderer(_below_renderer, 1);
      add_renderer(_above_renderer, 2);
    }

    // Depth 100 puts the bounding box above the segment layers, whose depths start at 10.
    _seg_bbox_renderer = new BBoxRenderer2d(SegGen.get_seg_gen_bb(),
					    "Seg Generator Bounding Box");
    Settings.set_color_option(_seg_bbox_renderer,
			 BBoxRenderer2d.OPT_COLOR,
			 new Color(255,128,128));
    add_renderer(_seg_bbox_renderer, 100);

    // Registered once every renderer exists, because update dereferences them.
    MasterControl.get_is().addObserver(this, "Viewport2d()");
  }

  public void render_all(boolean update_everything)
  {
    ImageStack is = MasterControl.get_is();
    // The ARGB image is backed by an int buffer, so the pixels can be reset directly.
    int[] bimg_alpha_pixels = ((DataBufferInt) _bimg.getRaster().getDataBuffer()).getData();

    // Initialize the image alpha pixels
    Arrays.fill(bimg_alpha_pixels, 0xFF000000);

    Graphics2D g2 = (Graphics2D) _bimg.getGraphics();

    // While the stack is resizing nothing is composited, and the cleared image stays black.
    if (is.get_state() != ImageStack.STATE_RESIZING)
    {
      // update slice selector if active image changed
      if (_img_sel._list.getSelectedIndex() != _active_image_index)
        _img_sel._list.setSelectedIndex(_active_image_index);

      // update layers
      Iterator<Renderer2d> lri = _layers.iterator();
      while (lri.hasNext())
      {
        Renderer2d lr = lri.next();
	if (lr.is_visible())
	{
	  // When false, the cached image from add_renderer, show_seg or an earlier render is drawn.
	  if (update_everything)
	    _layer_imgs.put(lr, lr.render_image(_viewmode, _active_image_index));
	  // Each layer is stretched to the size of _bimg.
	  g2.drawImage(_layer_imgs.get(lr), 0, 0, _bimg.getWidth(), _bimg.getHeight(), null);
	}
      }

      // Update ImageZoomer
      _izoom.imageChanged();
      repaint();
    }
  }

  /**
   * Re-allocate the Image we display.
   */
  private void reallocate()
  {
    final ImageStack is = MasterControl.get_is();
    final double x_spacing = is.get_x_spacing();
    final double y_spacing = is.get_y_spacing();
    final double z_spacing = is.get_z_spacing();
    // The zoom comes from the settings and is passed on together with the centre of the two
    // displayed axes.
    final double zoom = Settings.get_double_option(this, OPT_ZOOM);

    // A width of 0 means no volume is loaded, so a 10x10 placeholder centred at (5,5) keeps the
    // zoomer supplied with an image.
    if (is.get_dim_x() == 0)
    {
      // No volume loaded yet, so only a dummy image is created.
      final double img_h_scaling, img_w_scaling;

      img_h_scaling = 1.0f;
      img_w_scaling = 1.0f;

      _bimg = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
      _izoom.set_image(_bimg, img_w_scaling, img_h_scaling, 5.0, 5.0, zoom);
    }
    else
    {
      switch(_viewmode)
      {
	case VIEWMODE_T:
	{
	  // Transversal: width is dim_x and height is dim_y; the x and y spacings are passed as width
	  // and height scaling.
	  _bimg = new BufferedImage(is.get_dim_x(), is.get_dim_y(),
				    BufferedImage.TYPE_INT_ARGB);

	  final double img_h_scaling, img_w_scaling;

	  img_w_scaling = x_spacing;
	  img_h_scaling = y_spacing;
	  _izoom.set_image(_bimg, img_w_scaling, img_h_scaling, _zoom_center_x, _zoom_center_y, zoom);
	  break;
	}

	case VIEWMODE_S:
	{
	  // Sagittal: width is dim_y and height is dim_z, scaled by the y and z spacings.
	  _bimg = new BufferedImage(is.get_dim_y(), is.get_dim_z(),
            			    BufferedImage.TYPE_INT_ARGB);

	  final double img_h_scaling, img_w_scaling;

	  img_w_scaling = y_spacing;
	  img_h_scaling = z_spacing;
	  _izoom.set_image(_bimg, img_w_scaling, img_h_scaling, _zoom_center_y, _zoom_center_z, zoom);
	  break;
	}

	default:
	{
          assert(this._viewmode == VIEWMODE_F);

	  // Frontal: width is dim_x and height is dim_z, scaled by the x and z spacings.
	  _bimg = new BufferedImage(is.get_dim_x(), is.get_dim_z(),
	   			    BufferedImage.TYPE_INT_ARGB);

	  final double img_h_scaling, img_w_scaling;

	  img_w_scaling = x_spacing;
	  img_h_scaling = z_spacing;
	  _izoom.set_image(_bimg, img_w_scaling, img_h_scaling, _zoom_center_x, _zoom_center_z, zoom);
	  break;
	}
      }
      // The magnifier still holds the previous _bimg, so it is handed the new one.
      update_magnifier_state();
    }
  }

  public void update_magnifier_position()
  {
    ImageStack is = MasterControl.get_is();
    // The mouse position is in image pixel coordinates.
    int x = (int) _izoom.get_mouse_pos_x();
    int y = (int) _izoom.get_mouse_pos_y();

    if (is.get_state() == ImageStack.STATE_STABLE)
    {
      // The last three arguments are the volume coordinates of the pixel, ordered as in
      // convert_panel_pos_to_voxel, with the slice index on the perpendicular axis.
      if (_viewmode == VIEWMODE_T)
        Magnifier.magnify(x, y, x, y, _active_image_index);
      else if (_viewmode == VIEWMODE_S)
        Magnifier.magnify(x, y, _active_image_index, x, y);
      else
        Magnifier.magnify(x, y, x, _active_image_index, y);
    }
  }

  /**
   * The magnifier gets the background layer and the composite only while the mouse is inside and
   * the stack is stable; otherwise it is cleared.
   */
  private void update_magnifier_state()
  {
    if (_izoom.is_mouse_inside() && MasterControl.get_is().get_state() == ImageStack.STATE_STABLE)
    {
      Magnifier.set_image(_layer_imgs.get(_bg_img_renderer), _bimg);
      update_magnifier_position();
    }
    else
    {
      Magnifier.set_image(null, null);
    }
  }

  /**
   * Whether the mouse is over the image, i.e. over a voxel of the volume.
   */
  private boolean is_inside(MouseEvent me)
  {
    // Compares the unrounded pixel coordinates, so a point at -0.5, which the int cast in
    // convert_panel_pos_to_voxel would turn into 0, is treated as outside.
    double tx = _izoom.screen_to_pixel_x(me.getX());
    double ty = _izoom.screen_to_pixel_y(me.getY());
    return tx >= 0 && ty >= 0 && tx < _bimg.getWidth() && ty < _bimg.getHeight();
  }

  /**
   * Pixel coordinates are truncated to voxel indices (12.7 becomes 12); the slice axis takes the
   * active index.
   */
  private void convert_panel_pos_to_voxel(int x, int y, Voxel v)
  {
    double tx = _izoom.screen_to_pixel_x(x);
    double ty = _izoom.screen_to_pixel_y(y);

    if (_viewmode == VIEWMODE_T)
    {
      v._x = (int) tx;
      v._y = (int) ty;
      v._z = _active_image_index;
    }
    else if (_viewmode == VIEWMODE_S)
    {
      v._x = _active_image_index;
      v._y = (int) tx;
      v._z = (int) ty;
    }
    else
    {
      v._x = (int) tx;
      v._y = _active_image_index;
      v._z = (int) ty;
    }
  }

  public boolean add_renderer(Renderer2d lr, int depth)
  {
    // Returns false for a renderer already present; settings_changed depends on this result.
    if (_layer_depths.containsKey(lr))
      return false;

    // Allocated before its first render below.
    lr.allocate();
    _layer_depths.put(lr, depth);

    /**
     * Insert the layer at the correct position, so the _layers list
     * is ordered.
     */
    ListIterator<Renderer2d> ilr = _layers.listIterator();
    // Stops at the first layer of greater depth and steps back, so the new layer goes just before
    // it; equal depths go after the existing ones. With depths [0,1,2,10,100], adding 11 places it
    // between 10 and 100, and if no depth is greater the layer is appended.
    while (ilr.hasNext())
    {
      Renderer2d l = ilr.next();
      if (_layer_depths.get(l) > depth)
      {
        ilr.previous();
        break;
      }
    }
    ilr.add(lr);

    // Fills the cache so that the render_all(false) below can draw the layer.
    _layer_imgs.put(lr, lr.render_image(_viewmode, _active_image_index));
    // Observing lets the renderer send M_REQUEST_REDRAW.
    lr.addObserver(this, "Viewport2d::add_renderer()");

    render_all(false);

    return true;
  }

  public void del_renderer(Renderer2d lr)
  {
    // Removing an absent renderer leaves the maps and the list unchanged, so repeated calls do no
    // harm to them.
    _layer_depths.remove(lr);
    _layers.remove(lr);
    _layer_imgs.remove(lr);
    lr.deleteObserver(this);

    render_all(false);
  }

  private final void add_seg_renderer(Segment seg)
  {
    SegRenderer2d sr = new SegRenderer2d(seg);

    // Each new segment gets the next depth above the segment layers, so later segments draw over
    // earlier ones. The map entry must exist before show_seg, which looks it up.
    add_renderer(sr, 10 + _seg_renderers.size());
    _seg_renderers.put(seg, sr);
    show_seg(seg, true);
  }

  private final void del_seg_renderer(Segment seg)
  {
    SegRenderer2d sr = _seg_renderers.get(seg);

    // Hidden while the renderer is still in the map, since show_seg looks it up there.
    show_seg(seg, false);
    _seg_renderers.remove(seg);
    del_renderer(sr);
  }

  /**
   * Set the zoom cursor of the ImageZoomer
   *
   * If the action mode is Draw or Erase the brush cursor is set as
   * zooming cursor. Otherwise the crosshair cursor is applied.
   */
  private void update_paint_cursor()
  {
    switch(_action_mode)
    {
      case Viewport2d.MODE_DRAW:
      case Viewport2d.MODE_ERASE:
        // The system cursor is replaced; the brush image built below is drawn by the zoomer
        // instead.
        _izoom.setCursor(ImageZoomer.NO_CURSOR);

        int h = _brush_cursor_img.getHeight(null);
	int w = _brush_cursor_img.getWidth(null);
	// The source image is drawn into a new ARGB copy so its pixels can be recoloured without
	// changing the original.
	BufferedImage _cursor_img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

	Graphics2D g2 = _cursor_img.createGraphics();
	g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

	g2.drawImage(_brush_cursor_img, 0, 0, w, h, null);
	g2.dispose();

	int[] pixels =
	  ((DataBufferInt) _cursor_img.getRaster().getDataBuffer()).getData();

	// Every pixel that is not exactly 0 becomes translucent magenta with alpha 0x50, and fully
	// zero pixels stay transparent.
	for (int i = 0; i < pixels.length; ++i)
	  if (pixels[i] != 0x00000000)
	    pixels[i] = 0x50FF00FF;

        // Hotspot at the centre; a 15x15 image gives (7,7).
        _izoom.set_zoomed_cursor(_cursor_img, _cursor_img.getWidth(null)/2, _cursor_img.getHeight(null)/2);
        break;
      default:
        // Seed and translate modes use a crosshair and no zoomed cursor.
        _izoom.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	_izoom.set_zoomed_cursor(null, 0, 0);
	break;
    }
  }

  /**
   * Shows or hides the renderer of the given segment.
   */
  final public void show_seg(Segment seg, boolean show)
  {
    // The segment must already have a renderer, otherwise lr is null.
    Renderer2d lr = _seg_renderers.get(seg);

    // Observation is switched only on a change of visibility, so redraw requests follow the
    // visible state.
    if (show && !lr.is_visible())
      lr.addObserver(this, "Viewport2d::show_seg()");
    if (!show && lr.is_visible())
      lr.deleteObserver(this);

    _seg_renderers.get(seg).set_visible(show);
    // The cache is refreshed even when hiding, so the next composite reflects the new visibility.
    _layer_imgs.put(lr, lr.render_image(_viewmode, _active_image_index));
    repaint();

    /*
     * We can immediately call render_all() if it is safe to do so.
     * Otherwise we wait for the next call of render_all().
     */
    ImageStack is = MasterControl.get_is();
    // During loading or resizing, compositing waits for M_LOADING_END or M_RESIZE_END, which
    // render everything.
    if (is.get_state() != ImageStack.STATE_LOADING &&
        is.get_state() != ImageStack.STATE_RESIZING)
      render_all(false);
  }

  /**
   * Changes the view mode and makes the currently active image visible.
   *
   *	 0 := Transversal
   *	 1 := Sagittal
   *	 2 := Frontal
   *
   * @param mode the view mode
   */
  final public void set_view_mode(int mode)
  {
    final ImageStack is = MasterControl.get_is();

    _viewmode = mode;
    // The previous mode's slice list is cleared and rebuilt for the new axis.
    _slice_names.clear();

    final int max;
    // Slice count along the perpendicular axis: dim_z for transversal, dim_x for sagittal and
    // dim_y for frontal.
    if (_viewmode==VIEWMODE_T)
      max = is.get_dim_z();
    else if (_viewmode==VIEWMODE_S)
      max = is.get_dim_x();
    else
      max = is.get_dim_y();

    // Names are left-padded to three characters: 7 becomes two spaces and 7, 42 becomes one space
    // and 42.
    for (int i=0; i<max; ++i)
    {
      String name = new String();
      name = "" + i;
      if (i < 10)
        name = " " + name;
      if (i < 100)
        name = " " + name;
      _slice_names.addElement(name);
    }

    // Must follow the _viewmode change, since the image size depends on the mode.
    reallocate();

    // The ImageStack keeps one active slice per view mode, so switching restores that mode's
    // slice.
    _img_sel._list.setSelectedIndex(is.get_active_image(_viewmode));
    _active_image_index = is.get_active_image(_viewmode);

    // Select proper tool button
    if (mode == VIEWMODE_T)
      _view2d_toolbar._jtb_tra.setSelected(true);
    else if (mode == VIEWMODE_S)
      _view2d_toolbar._jtb_sag.setSelected(true);
    else
      _view2d_toolbar._jtb_fro.setSelected(true);

    // Full re-render, because cached layer images from the previous mode have the wrong size.
    render_all(true);
  }

  final public int get_view_mode()
  {
    return _viewmode;
  }

  /**
   * Cached index for the current mode only.
   */
  final public int get_active_image()
  {
    return _active_image_index;
  }

  /**
   * Asks the ImageStack, so it works for any mode, not just the current one.
   */
  final public int get_active_image(int mode)
  {
    return MasterControl.get_is().get_active_image(mode);
  }

  final public int get_action_mode()
  {
    return _action_mode;
  }

  /**
   * Sets the current action mode.
   *
   * @param action_mode	One of MODE_XYZ, MODE_DRAW, MODE_ERASE or MODE_TRANS
   */
  final public void set_action_mode(int action_mode)
  {
    _action_mode = action_mode;
    // The cursor depends on the mode, so it is rebuilt at once.
    update_paint_cursor();
  }

  final public void use_brush_variance(boolean flag)
  {
    // Shift inverts this flag for a single stroke.
    _use_brush_variance = flag;
  }

  final public void set_brush_variance(double variance)
  {
    // Used only at the next mouse press, when the grey-value range is computed.
    _brush_variance = variance;
  }

  public SegRenderer2d get_seg_renderer(Segment seg)
  {
    return _seg_renderers.get(seg);
  }

  public BBoxRenderer2d get_seg_bbox_renderer()
  {
    return _seg_bbox_renderer;
  }

  public BGImageRenderer2d get_bg_image_renderer()
  {
    return _bg_img_renderer;
  }

  /**
   * observer update method
   */
  public void update(YObservable o, Message m)
  {
    // Dispatches on the message type; each branch updates state and decides between full
    // re-rendering and recompositing.
    final ImageStack is = MasterControl.get_is();

    if (m._type == ImageStack.M_CLEAR)
    {
      _slice_names.clear();
    }
    else if (m._type == ImageStack.M_LOADING_START)
    {
      // Disabled during loading and enabled again on M_LOADING_END.
      _view2d_toolbar.setEnabled(false);
    }
    else if (m._type == ImageStack.M_LOADING_FIRST_IMAGE)
    {
      // reset the zoom and center it in the new volume
      Settings.set_double_option(this, OPT_ZOOM, 1.0);
      // Centres the view in the new volume; 512x512x100 gives (256, 256, 50).
      _zoom_center_x = is.get_dim_x()*0.5;
      _zoom_center_y = is.get_dim_y()*0.5;
      _zoom_center_z = is.get_dim_z()*0.5;

      // inform renderers for different volume sizes
      _bg_img_renderer.init_roi_func();
      _below_renderer.init_roi_func();
      _above_renderer.init_roi_func();

      // Starts at slice 0, and set_view_mode rebuilds the list, image and layers.
      is.set_active_image(_viewmode, 0);
      // switch to the transverse view mode
      set_view_mode(VIEWMODE_T);
    }
    else if (m._type == ImageStack.M_LOADING_NEW_IMAGE)
    {
      // Each loaded image copies its grey window into the class-wide background renderer options.
      Settings.set_class_int_option(BGImageRenderer2d.class,
         		   	    BGImageRenderer2d.OPT_W_WIDTH,
		   		    is.get_grey_window_width());
      Settings.set_class_int_option(BGImageRenderer2d.class,
				    BGImageRenderer2d.OPT_W_CENTER,
				    is.get_grey_window_center());
    }
    else if (m._type == ImageStack.M_LOADING_END)
    {
      _view2d_toolbar.setEnabled(true);

      // Once the first loading has ended, the temporary segment gets its renderer at a segment
      // depth and is made visible; later loads keep that renderer.
      if (!_seg_renderers.containsKey(is.get_segment(ToolSegGen.TMP_SEG_NAME)))
        add_seg_renderer(MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME));

      // Only the z centre is recomputed here; x and y were set when the first image arrived.
      _zoom_center_z = is.get_dim_z()*0.5;
      update_magnifier_state();
      // The slice shown was rendered before all images were loaded.
      render_all(true);
    }
    else if (m._type == ImageStack.M_SELECTXYZ)
    {
      // Only the three slice renderers are re-rendered; segment and bounding-box layers come from
      // the cache.
      if (is.get_state() == ImageStack.STATE_STABLE)
      {
        _layer_imgs.put(_bg_img_renderer, _bg_img_renderer.render_image(_viewmode, _active_image_index));
	_layer_imgs.put(_below_renderer, _below_renderer.render_image(_viewmode, _active_image_index));
        _layer_imgs.put(_above_renderer, _above_renderer.render_image(_viewmode, _active_image_index));

	render_all(false);
      }
    }
    else if (m._type == ImageStack.M_NEW_ACTIVE_IMAGE)
    {
      // Re-rendered fully because every layer shows the active slice.
      _active_image_index = is.get_active_image(_viewmode);
      render_all(true);
    }
    else if (m._type == Renderer2d.M_REQUEST_REDRAW)
    {
      // For this message the observable is the renderer itself.
      Renderer2d lr = (Renderer2d) o;
      /*
       * The _layer_imgs Hashtable caches the rendered Renderer2d images,
       * so the requesting renderer has to be rendered again before
       * the layers are composited.
       */
      _layer_imgs.put(lr, lr.render_image(_viewmode, _active_image_index));
      render_all(false);
    }
    else if (m._type == ImageStack.M_NEW_SEGMENT)
    {
      Segment seg = (Segment)m._obj;

      add_seg_renderer(seg);
    }
    else if (m._type == ImageStack.M_DEL_SEGMENT)
    {
      Segment seg = (Segment)m._obj;

      del_seg_renderer(seg);
    }
    else if (m._type == ImageStack.M_RESIZE_END)
    {
      // Every layer is allocated again for the new volume size before set_view_mode renders.
      Iterator<Renderer2d> rend_it = _layers.iterator();
      Renderer2d r2d;
      while (rend_it.hasNext())
      {
        r2d = rend_it.next();
        r2d.allocate();
      }
      // The view is centred in the resized volume.
      _zoom_center_x = is.get_dim_x()*0.5;
      _zoom_center_y = is.get_dim_y()*0.5;
      _zoom_center_z = is.get_dim_z()*0.5;
      // Passing the same mode rebuilds the slice list, the image and every layer.
      set_view_mode(this._viewmode);
    }
  }

  final public String get_name()
  {
    return "Viewport 2d";
  }

  /**
   * Option names are compared by identity, so callers must pass the constant returned at
   * registration.
   */
  final public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if (opt_name == OPT_SCALE_FUNC)
      _izoom.set_scale_function((ScaleFuncType)opt);

    if (opt_name == OPT_ZOOM)
    {
      _izoom.set_zoom_factor((Double)opt);
      // The toolbar spinner is kept in step with the zoom option.
      _view2d_toolbar._zoom_spinner.setValue(opt);
    }

    if (opt_name == OPT_NEAR_ALPHA)
    {
      /*
       * The alpha value is re-read from the settings. Clamping it to
       * the valid range sets the option again.
       */
      double alpha = Settings.get_double_option(this, OPT_NEAR_ALPHA);

      if (alpha > 0.5)
      {
        Settings.set_double_option(this, opt_name, 0.5);
      }
      else if (alpha < 0.0)
      {
      	Settings.set_double_option(this, opt_name, 0.0);
      }
      else
      {
        // At the upper limit 0.5, the previous slice gets 255 and the next slice gets 127.
        _below_renderer.set_default_alpha((int) (255*alpha/(1-alpha)));
        _above_renderer.set_default_alpha((int) (255*alpha));
        // Zero alpha removes both neighbour layers.
        if (alpha == 0)
        {
          del_renderer(_below_renderer);
          del_renderer(_above_renderer);
        }
        else if (!add_renderer(_below_renderer, 1) & !add_renderer(_above_renderer, 2))
          render_all(true);
      }
    }
  }
}
