package main.seggen;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;

/**
 * Base panel for segmentation generators. The segmentation, the bounding boxes and the identity
 * mapping are static, so every SegGen instance shares them.
 */
public abstract class SegGen extends GMPanel implements YObserver
{
  /** Segmentation storing the segmentation data */
  protected static Segment _seg;
  /** Segmentation Generation bounding box */
  protected static AxisAlignedBoundingBox _seg_gen_bb = new AxisAlignedBoundingBox();
  /** ROI bounding box min */
  protected static int[] _bb_min;
  /** ROI bounding box max */
  protected static int[] _bb_max;  
  /** ROI identity mapping */
  protected static int[] _identity_mapping;
  /** Defines which bb to use for generator */
  protected static boolean _use_bb;
  
  /** Used color mapping */
  protected int[] _value_mapping;
  /** Color mapping table for ROIs */
  protected int[] _roi_mapping;

  /**
   * Constructor
   * @param seg segmentation
   */
  public SegGen(Segment seg)
  {
    // Each new generator overwrites the shared segmentation, so the most recently constructed
    // SegGen decides which Segment all generators write into.
    _seg = seg;
    // Needs MasterControl.get_is() to be non-null, because with the option off the box comes from
    // the image stack.
    use_bb( Settings.get_bool_option(SegGenBoundingBox.class, SegGenBoundingBox.OPT_USE_BB) );
    // Registers for the image stack messages handled in update(). These allocate the value
    // mappings and enable or disable the panel.
    MasterControl.get_is().addObserver(this,"SegGen()");
    _seg_gen_bb.addObserver(this,"SegGen()");
  }

  /**
   * Enables / disables the usage of the seg gen bb
   * @param use_bb true to use the seg gen bb, false to use the image stack bb
   */
  public static void use_bb(boolean use_bb)
  {
    // _bb_min and _bb_max are chosen here and nowhere else. Switching source takes effect only
    // through this call.
    _use_bb = use_bb;
    if(_use_bb)
    {
      _bb_min = _seg_gen_bb.get_min();
      _bb_max = _seg_gen_bb.get_max();
    }
    else
    {
      AxisAlignedBoundingBox bbm = MasterControl.get_is().get_bb();
      _bb_min = bbm.get_min();
      _bb_max = bbm.get_max();
    }
  }

  /**
   * Returns the segmentation, which is temporarily used to create the selection
   * @return segmentation  
   */
  public static Segment get_tmp_seg()
  {
    return _seg;
  }

  /**
   * Returns the segmentation generation bounding box
   * @return seg gen bb
   */
  public static AxisAlignedBoundingBox get_seg_gen_bb()
  {
    return _seg_gen_bb;
  }
  
  /**
   * Returns min point of enabled Bounding box
   * @return min point  
   */
  public static int[] get_real_bb_min()
  {
    return _bb_min;
  }
  
  /**
   * Returns max point of enabled bounding box
   * @return max point  
   */
  public static int[] get_real_bb_max()
  {  
    return _bb_max;
  } 
  
  /**
   * Inits mapping for color table used for roi generation
   * @param use_visual visual color table 
   */
  protected void init_color_mapping(boolean use_visual)
  {
    // Precondition: an M_LOADING_END message must already have allocated _roi_mapping. Its length,
    // the voxel value range, must be at least the color table length.
    if(use_visual)
    {
      int[] roi_mapping = MasterControl.get_v2d().get_bg_image_renderer().get_voxel_color_table()._colors;
      // Keeps only the lowest byte of each color entry.
      for(int i = 0; i < roi_mapping.length; i++)
        _roi_mapping[i] = roi_mapping[i] & 0xff;
        
      // In visual mode _value_mapping is the same array as _roi_mapping, not a copy.
      _value_mapping = _roi_mapping;
    }
    else
    {
      _value_mapping = _identity_mapping;        
    }
  }  
  
  @Override
  public void update(YObservable o, Message m)
  {
    if(m._type == ImageStack.M_LOADING_END)
    {
      // Example: a value range of 4096 gives an identity table 0..4095 and a ROI table of the same
      // size.
      int number_of_values = MasterControl.get_is().get_voxel_value_range();
      _roi_mapping = new int[number_of_values];    
      _identity_mapping = new int[number_of_values]; 
      for(int i = 0; i < _identity_mapping.length; i++)
        _identity_mapping[i] = i;
    }
    else if(m._type == ImageStack.M_SEG_START || m._type == ImageStack.M_RESIZE_START || m._type == ImageStack.M_FILTER3D_START)
    {
      // The panel stays disabled from the start message to the end message of a segmentation,
      // resize or 3D filter run.
      setEnabled(false);
    }
    else if(m._type == ImageStack.M_SEG_END || m._type == ImageStack.M_RESIZE_END || m._type == ImageStack.M_FILTER3D_END)
    {
      setEnabled(true);
    }    
  }
}
