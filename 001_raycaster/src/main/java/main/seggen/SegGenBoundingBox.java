/*
 * Edits the shared segmentation generation box that generators read through SegGen when box use is
 * switched on. The box can be set in three ways: from the smallest and largest seed coordinates,
 * from the slice shown in the 2D view, or by per axis sliders that center a box of chosen width on
 * the first seed. Each way writes into the static _seg_gen_bb, which the base class observes. Two
 * option checkboxes choose whether generators use this box and whether the box renderers in both
 * viewports show it. Option changes arrive through settings_changed, and loading or resizing the
 * stack resets the box to the full volume.
 */
package main.seggen;

import gui.JTFSliderInt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.view2d.Viewport2d;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.Helper;
import misc.Voxel;
import misc.grid.BitCube;
import misc.messages.YObservable;

import renderer.BBoxRenderer2d;
import renderer.BBoxRenderer3d;

import settings.JBoolOptionCheckbox;
import settings.Settings;
import settings.SettingsOwner;

/**
 * Acts as the settings owner for the two box options, so it is both an observer of the image stack
 * and the box (through SegGen) and a listener for its own option changes.
 */
public class SegGenBoundingBox extends SegGen implements SettingsOwner
{  
  /**
   * Registered once when the class loads; the SegGen constructor reads this option to decide
   * whether _bb_min and _bb_max come from this box or from the image stack box.
   */
  public static final String OPT_USE_BB  = Settings.register_bool_opt(SegGenBoundingBox.class, "Use Bounding Box", "Use Segmentation Bounding Box",false);  
  /**
   * Drives show_bb, which copies this flag onto the visible option of the 2D and 3D box renderers.
   */
  public static final String OPT_SHOW_BB = Settings.register_bool_opt(SegGenBoundingBox.class, "Show Bounding Box", "Show Segmentation Bounding Box",false);
  
  /**
   * One slider per axis; each value is the full width of a box centered on the first seed along
   * that axis.
   */
  private final JTFSliderInt _jtf_box_x;
  private final JTFSliderInt _jtf_box_y;
  private final JTFSliderInt _jtf_box_z;  
  private final JBoolOptionCheckbox _jboc_use_box;
  private final JBoolOptionCheckbox _jboc_show_box;
  private final JButton _jb_use_seeds;
  private final JButton _jb_use_current_slice;
  
  public SegGenBoundingBox(Segment seg)
  {
    // The base constructor stores seg in the static _seg, picks the active box from OPT_USE_BB and
    // registers this panel with the image stack and the box, so update starts receiving messages
    // from here on.
    super(seg);
    
    // init    
    BitCube _seg = seg.get_bc();
    
    // ui elements
    _jboc_use_box = new JBoolOptionCheckbox(SegGenBoundingBox.class, OPT_USE_BB);
    // These checkboxes are bound to the options themselves, so toggling one goes through Settings
    // and comes back into settings_changed rather than being handled here.
    _jboc_show_box = new JBoolOptionCheckbox(SegGenBoundingBox.class, OPT_SHOW_BB);
    
    // Sets the box to the tightest axis aligned box around all seeds. Example: seeds (3,5,9) and
    // (7,2,4) give min (3,2,4) and max (7,5,9).
    _jb_use_seeds = new JButton("Use Seeds");
    _jb_use_seeds.setToolTipText("Use the seeds to define SegGen Bounding Box");
    _jb_use_seeds.addActionListener( new ActionListener() 
                                     { public void actionPerformed(ActionEvent e) 
                                       { 
                                         ImageStack is = MasterControl.get_is();
                                         LinkedList<Voxel> seeds = is.get_seeds();
                                         // Calculate min/max of seed points
                                         Iterator<Voxel> si = seeds.iterator();
                                         // With no seeds there is no box to set.
                                         if (!si.hasNext()) return;
                                         // The first seed is copied twice so the loop can grow min
                                         // and max from a real point instead of from sentinel
                                         // values.
                                         Voxel v = si.next(); 
                                         Voxel seed_min = new Voxel(v);
                                         Voxel seed_max = new Voxel(v);
                                         while(si.hasNext())
                                         {
                                           v = si.next();                                         
                                           if(v._x < seed_min._x) seed_min._x = v._x;
                                           if(v._y < seed_min._y) seed_min._y = v._y;
                                           if(v._z < seed_min._z) seed_min._z = v._z;
                                           if(v._x > seed_max._x) seed_max._x = v._x;
                                           if(v._y > seed_max._y) seed_max._y = v._y;
                                           if(v._z > seed_max._z) seed_max._z = v._z;                                         
                                         }                                       
                                         
                                         // Writing all six bounds at once through set_box replaces
                                         // any earlier box, including one built from the sliders.
                                         _seg_gen_bb.set_box(seed_min._x, seed_min._y, seed_min._z, seed_max._x, seed_max._y, seed_max._z);                                         
                                       } } );
    
    // Sets the box to one full slice of the stack at the index shown in the 2D view, so a
    // generator works only on that plane.
    _jb_use_current_slice = new JButton("Use View2D Slice");
    _jb_use_current_slice.setToolTipText("Use image shown in View2d");
    _jb_use_current_slice.addActionListener( new ActionListener() 
                                     { public void actionPerformed(ActionEvent e) 
                                       { 
                                         Voxel seed_min = new Voxel();
                                         Voxel seed_max = new Voxel();                                      
                                         // The active image index is interpreted per view mode, so
                                         // it is a z index in mode 0, an x index in mode 1 and a y
                                         // index in mode 2.
                                         int active_slice = MasterControl.get_v2d().get_active_image();
                                         ImageStack is = MasterControl.get_is();
                                         switch(MasterControl.get_v2d().get_view_mode())
                                         {
                                           // Mode 0 keeps z fixed and spans all x and y. Example:
                                           // slice 12 of a 64 by 64 stack gives (0,0,12) to
                                           // (63,63,12).
                                           case 0:            seed_min._x = 0;
                                                              seed_min._y = 0;
                                                              seed_min._z = active_slice;
                                                              
                                                              seed_max._x = is.get_dim_x() - 1;
                                                              seed_max._y = is.get_dim_y() - 1;
                                                              seed_max._z = active_slice;
                                                              break;
                                           // Mode 1 keeps x fixed at the slice and spans all y and
                                           // z.
                                           case 1:            seed_min._x = active_slice;
                                                              seed_min._y = 0;
                                                              seed_min._z = 0;
                                                              
                                                              seed_max._x = active_slice;
                                                              seed_max._y = is.get_dim_y() - 1;
                                                              seed_max._z = is.get_dim_z() - 1;                                           
                                                              break;
                                           // Mode 2 keeps y fixed at the slice and spans all x and
                                           // z.
                                           case 2:            seed_min._x = 0;
                                                              seed_min._y = active_slice;
                                                              seed_min._z = 0;
                                                              
                                                              seed_max._x = is.get_dim_x() - 1;
                                                              seed_max._y = active_slice;
                                                              seed_max._z = is.get_dim_z() - 1;                                           
                                                              break;
                                         }
                                         // Max bounds are last indices, dim minus one, so the box
                                         // is inclusive on both ends like the full volume box set
                                         // in the constructor.
                                         _seg_gen_bb.set_box(seed_min._x, seed_min._y, seed_min._z, seed_max._x, seed_max._y, seed_max._z);
                                       } } );
    
    
    // Dimensions come from the BitCube of the segmentation; the local named _seg shadows the
    // static Segment field for the rest of the constructor.
    int dim_x = _seg.get_dim_x();
    int dim_y = _seg.get_dim_y();
    int dim_z = _seg.get_dim_z();
    
    // Starts with the box covering every voxel, indices 0 to dim minus one on each axis, until the
    // user narrows it.
    _seg_gen_bb.set_box(0, 0, 0, dim_x-1, dim_y-1, dim_z-1);
    
    // The slider starts with range 0 to dim_x; init_values later widens the maximum to twice the
    // last index when a stack is loaded or resized.
    _jtf_box_x = new JTFSliderInt(0, dim_x, 0);
    _jtf_box_x.addPropertyChangeListener(new PropertyChangeListener()
                                         {
                                           public void propertyChange(PropertyChangeEvent propertyChangeEvent)
                                           {
                                             String property = propertyChangeEvent.getPropertyName();
                                             // Only the slider's own change property is handled,
                                             // so other property events fired by the component are
                                             // ignored.
                                             if(JTFSliderInt.JTF_CHANGE.equals(property))
                                             {
                                               // The slider value is the full box width, centered
                                               // on the first seed; with no seed nothing changes.
                                               ImageStack is = MasterControl.get_is();
                                               if (is.get_seeds().isEmpty()) return;
                                               Voxel  seed = is.get_seeds().getFirst();
                                               // The static field is named through the class here
                                               // because the constructor's local BitCube of the
                                               // same name is not the Segment.
                                               BitCube _seg = SegGenBoundingBox._seg.get_bc();
                                               int dim_x = _seg.get_dim_x()-1;                                             
                                               
                                               // Half the width goes on each side of the seed with
                                               // integer division. Example: seed x 10 and width 8
                                               // give ends 6 and 14, nine voxels; width 7 gives 3
                                               // on each side, ends 7 and 13.
                                               int box_x = ((Integer)propertyChangeEvent.getNewValue()).intValue();
                                               
                                               // The low end is passed through Helper.my_max with 0
                                               // and the high end through Helper.my_min with the
                                               // last x index, so both ends are held inside the
                                               // volume.
                                               int x_min = Helper.my_max(seed._x-box_x/2,0);
                                               int x_max = Helper.my_min(seed._x+box_x/2,dim_x);
                                               
                                               // Only the x bounds change; the y and z bounds keep
                                               // whatever the other sliders or buttons last set.
                                               _seg_gen_bb.set_min_x(x_min);
                                               _seg_gen_bb.set_max_x(x_max);
                                             }
                                           }
                                         });
    // Same centering as the x slider, applied to the y bounds only.
    _jtf_box_y = new JTFSliderInt(0, dim_y, 0);
    _jtf_box_y.addPropertyChangeListener(new PropertyChangeListener()
                                         {
                                           public void propertyChange(PropertyChangeEvent propertyChangeEvent)
                                           {
                                             String property = propertyChangeEvent.getPropertyName();
                                             if(JTFSliderInt.JTF_CHANGE.equals(property))
                                             {
                                               ImageStack is = MasterControl.get_is();
                                               if (is.get_seeds().isEmpty()) return;
                                               Voxel  seed = is.get_seeds().getFirst();
                                               BitCube _seg = SegGenBoundingBox._seg.get_bc();
                                               int dim_y = _seg.get_dim_y()-1;
                                             
                                               // Example: seed y 20 and width 10 give y bounds 15
                                               // and 25 before the ends are limited to the volume.
                                               int box_y = ((Integer)propertyChangeEvent.getNewValue()).intValue();

                                               int y_min = Helper.my_max(seed._y-box_y/2,0);
                                               int y_max = Helper.my_min(seed._y+box_y/2,dim_y);
                                             
                                               _seg_gen_bb.set_min_y(y_min);
                                               _seg_gen_bb.set_max_y(y_max);
                                             }
                                           }
                                         });
    // Same centering as the x slider, applied to the z bounds only.
    _jtf_box_z = new JTFSliderInt(0, dim_z, 0);
    _jtf_box_z.addPropertyChangeListener(new PropertyChangeListener()
                                         {
                                           public void propertyChange(PropertyChangeEvent propertyChangeEvent)
                                           {
                                             String property = propertyChangeEvent.getPropertyName();
                                             if(JTFSliderInt.JTF_CHANGE.equals(property))
                                             {
                                               ImageStack is = MasterControl.get_is();
                                               if (is.get_seeds().isEmpty()) return;
                                               Voxel  seed = is.get_seeds().getFirst();
                                               BitCube _seg = SegGenBoundingBox._seg.get_bc();
                                               int dim_z = _seg.get_dim_z()-1;
                                             
                                               int box_z = ((Integer)propertyChangeEvent.getNewValue()).intValue();

                                               // The z bounds are limited to 0 and the last z index
                                               // of the segmentation, not of the image stack.
                                               int z_min = Helper.my_max(seed._z-box_z/2,0);
                                               int z_max = Helper.my_min(seed._z+box_z/2,dim_z);
                                             
                                               _seg_gen_bb.set_min_z(z_min);
                                               _seg_gen_bb.set_max_z(z_max);
                                             }
                                           }
                                         });
    
    
    // add ui elements
    GMPanel gmp_from_center = new GMPanel();
    gmp_from_center.setBorder( BorderFactory.createTitledBorder(
                                BorderFactory.createEtchedBorder(),"box centered to seed",TitledBorder.CENTER,TitledBorder.TOP ));    
    gmp_from_center.add("_jtf_box_x", _jtf_box_x);
    gmp_from_center.add("_jtf_box_y", _jtf_box_y);
    gmp_from_center.add("_jtf_box_z", _jtf_box_z);
    gmp_from_center.set_layout("<table width='100%' cellpadding='2' border='0'>"+
                     "  <tr>"+
                     "    <td width='1%'>X Size:</td>"+
                     "    <td width='99%' fill='horizontal'>::_jtf_box_x::</td>"+
                     "  </tr><tr>"+
                     "    <td width='1%'>Y Size:</td>"+
                     "    <td width='99%' fill='horizontal'>::_jtf_box_y::</td>"+
                     "  </tr><tr>"+
                     "    <td width='1%'>Z Size:</td>"+
                     "    <td width='99%' fill='horizontal'>::_jtf_box_z::</td>"+
                     "  </tr>"+
                     "</table>");
    
    GMPanel gmp_other = new GMPanel();
    gmp_other.setBorder( BorderFactory.createTitledBorder(
                                BorderFactory.createEtchedBorder(),"box by seed points or slice",TitledBorder.CENTER,TitledBorder.TOP )); 
    gmp_other.add("_jb_use_seeds", _jb_use_seeds);
    gmp_other.add("_jb_use_current_slice", _jb_use_current_slice);   
    gmp_other.set_layout("<table width='100%' cellpadding='2' border='0'>"+
                         "  <tr>"+
                         "    <td width='50%'>::_jb_use_seeds::</td>"+
                         "    <td width='50%'>::_jb_use_current_slice::</td>"+
                         "  </tr>"+
                         "</table>"); 
    // The names given to add are the placeholders used in the layout string below, so a name and
    // its ::name:: entry must match.
    add("gmp_from_center", gmp_from_center);
    add("gmp_other", gmp_other);
    add("_jb_show_box", _jboc_use_box);
    add("_jb_use_box", _jboc_show_box);
    
    set_layout("<table width='100%' cellpadding='2' border='0'>"+
               "  <tr>"+
               "    <td colspan='2' fill='both'>::gmp_from_center::</td>"+
               "  </tr><tr>"+
               "    <td colspan='2' fill='both'>::gmp_other::</td>"+               
               "  </tr><tr>"+
               "    <td anchor='east'>::_jb_use_box::</td>"+
               "    <td anchor='west'>::_jb_show_box::</td>"+
               "  </tr>"+
               "</table>");    
    
    // Applies the stored show option once at start, since settings_changed is only called on later
    // changes.
    show_bb();
    
    // Registered last, after all controls exist, so later option changes can reach
    // settings_changed and show_bb.
    Settings.register_class_listener(SegGenBoundingBox.class, this);
  }

  /**
   * Resets the controls and the box to the current segmentation size after a load or resize. The
   * slider maximum is twice the last index so a box centered on a seed at a corner can still reach
   * the far side: with 64 voxels the maximum is 126, and a seed at 0 then reaches 0 plus 63.
   */
  private final void init_values()
  {
    BitCube _seg = SegGenBoundingBox._seg.get_bc();
    
    
    int dim_x = _seg.get_dim_x()-1;
    int dim_y = _seg.get_dim_y()-1;
    int dim_z = _seg.get_dim_z()-1;
    
    _jtf_box_x.setMaximum(dim_x*2);    
    _jtf_box_y.setMaximum(dim_y*2);
    _jtf_box_z.setMaximum(dim_z*2);
    
    // The box goes back to the whole volume, dropping any bounds set for the previous stack size.
    _seg_gen_bb.set_box(0, 0, 0, dim_x, dim_y, dim_z);
  }

  /**
   * Copies OPT_SHOW_BB onto the visible option of both viewport box renderers, so the two views
   * always show or hide the box together.
   */
  private void show_bb()
  {
    Viewport2d v2d = MasterControl.get_v2d();
    Viewport3d v3d = MasterControl.get_v3d();
    
    if(Settings.get_bool_option(SegGenBoundingBox.class, OPT_SHOW_BB))
    {      
      Settings.set_bool_option(v3d.get_seg_bbox_renderer(), BBoxRenderer3d.OPT_VISIBLE, true);
      Settings.set_bool_option(v2d.get_seg_bbox_renderer(), BBoxRenderer2d.OPT_VISIBLE, true);
    }
    else
    {
      Settings.set_bool_option(v3d.get_seg_bbox_renderer(), BBoxRenderer3d.OPT_VISIBLE, false);
      Settings.set_bool_option(v2d.get_seg_bbox_renderer(), BBoxRenderer2d.OPT_VISIBLE, false);
    }
  }
  
  @Override
  public final void update(YObservable o, Message m)
  {
    // The base update runs first, so the value mappings are allocated and the panel is enabled or
    // disabled before the box is reset.
    super.update(o,m);
    
    // Both a new stack and a resized one can change the dimensions, so both reset the box and
    // slider ranges.
    if(   (m._type == ImageStack.M_LOADING_END) 
       || (m._type == ImageStack.M_RESIZE_END)   )
    {            
      init_values();
    }
    else if(m._type == AxisAlignedBoundingBox.M_BB_CHANGED)
    {
      
    }    
  }

  @Override
  public String get_name()
  {
    return "SegGen Bounding Box";
  }

  /**
   * Options are matched by identity against the strings returned at registration, which is the
   * same object Settings passes back here.
   */
  @Override
  public void settings_changed(Object obj, String opt_name, Object opt)
  {
    if(obj == SegGenBoundingBox.class)
    {
      if(opt_name == OPT_USE_BB)
      {    
        // Re-reads the option and lets SegGen point _bb_min and _bb_max at either this box or the
        // image stack box.
        SegGen.use_bb( Settings.get_bool_option(SegGenBoundingBox.class, OPT_USE_BB) );
      }
      else if(opt_name == OPT_SHOW_BB)
      {
        // Showing the box only changes renderer options; it does not change which box generators
        // use.
        show_bb();      
      }
    }
  }
}
