/*
 * Builds a selection from edges: on Generate it computes gradients over the voxel cube with the
 * chosen gradient function and sets every segmentation bit whose squared gradient length exceeds
 * the slider threshold, inside the active box shrunk away from the borders. The active box comes
 * from the static _bb_min and _bb_max chosen in SegGen. When the voxel cube histogram reports an
 * update, update scans the whole interior with central differences to find the range of squared
 * gradient lengths and resets the slider range and value from it.
 */
package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;
import javax.vecmath.Vector3f;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.VoxelCubeHistogram;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import raycaster.gradients.GradientData;
import raycaster.gradients.Gradients;
import raycaster.settings.GradientSettings;

import settings.JDoubleOptionTFSlider;
import settings.Settings;

public class SegGenEdge extends SegGen
{
  /**
   * The threshold is compared with the squared gradient length, so a value of 0.25 keeps gradients
   * longer than 0.5.
   */
  public static final String OPT_GRADIENT_LENGTH = Settings.register_double_opt(SegGenEdge.class, "Gradient Length", "Gradient Length", 0.1);
  
  
  private final JDoubleOptionTFSlider _jtf_gl;
  private final JComboBox _gradient_selector;
  
  
  public SegGenEdge(Segment seg)
  {
    super(seg);    

    ImageStack is = MasterControl.get_is();

    // Needed so update receives the histogram update message that recalculates the slider range.
    is.get_vch().addObserver(this,"SegGenEdge()");    

    JButton but_gen = new JButton("Generate");


    // init    
    _gradient_selector = new JComboBox(GradientSettings.GradientFuncType.values());

    // ui elements
    but_gen.addActionListener( new ActionListener() 
                                     { public void actionPerformed(ActionEvent e) 
                                       {
                                         ImageStack is = MasterControl.get_is();
                                         RegularGrid3i vc = is.get_voxel_cube();
                                         BitCube _seg = SegGenEdge._seg.get_bc();
                                         // Uses the function picked in the combo box with on the
                                         // fly caching for each generation.
                                         GradientSettings gradient_settings = new GradientSettings((GradientSettings.GradientFuncType)_gradient_selector.getSelectedItem(), GradientSettings.CachingMethodType.ON_THE_FLY);
                                         Gradients g = Gradients.get_instance(gradient_settings, vc, is.get_voxel_value_range());
                                         // The margin is the filter radius plus one so every
                                         // sampled neighbour of a visited voxel lies inside the
                                         // cube.
                                         int r = g.get_gradient_function().get_filter_radius()+1;
                                         GradientData gradient_data = g.get_data();
                                         
                                         // Old bits are cleared first, so the result holds only
                                         // voxels above the threshold from this run.
                                         _seg.clear();
                                         Vector3f v = new Vector3f();                                    
                                         int[] real_bb_min = new int[3];
                                         int[] real_bb_max = new int[3];
                                         int dim_x = vc.get_dim_x();
                                         int dim_y = vc.get_dim_y();
                                         int dim_z = vc.get_dim_z();

                                         
                                         // get real enabled bb
                                         real_bb_min[0] = (_bb_min[0] < r)?r:_bb_min[0];
                                         real_bb_min[1] = (_bb_min[1] < r)?r:_bb_min[1];
                                         real_bb_min[2] = (_bb_min[2] < r)?r:_bb_min[2];
                                         real_bb_max[0] = (_bb_max[0] > (dim_x-r))?(dim_x-r-1):_bb_max[0];
                                         real_bb_max[1] = (_bb_max[1] > (dim_y-r))?(dim_y-r-1):_bb_max[1];
                                         real_bb_max[2] = (_bb_max[2] > (dim_z-r))?(dim_z-r-1):_bb_max[2];

                                         float vl = Settings.get_double_option(SegGenEdge.class, SegGenEdge.OPT_GRADIENT_LENGTH).floatValue();
                                         int idx;
                                         for(int z=real_bb_min[2]; z <= real_bb_max[2]; z++)
                                         for(int y=real_bb_min[1]; y <= real_bb_max[1]; y++)
                                         {
                                           // Flat index of the first voxel of a row: slices step
                                           // by get_img_size, rows by dim_x, and idx is then
                                           // advanced by one per x, so x must be the fastest
                                           // varying axis.
                                           idx = z*vc.get_img_size() + y*dim_x + real_bb_min[0];
                                           for(int x=real_bb_min[0]; x <= real_bb_max[0]; x++)                                    
                                           {
                                             gradient_data.get(vc,idx++,v);                                      
                                             if( v.lengthSquared() > vl )
                                             {
                                               // Bits are set by coordinates while gradients are
                                               // read by flat index; both walk the same voxel.
                                               _seg.setXYZ(x, y, z, true);
                                             }  
                                           } 
                                         }
                                         // Called once after the loop, so the whole new selection
                                         // is announced at once rather than per voxel.
                                         SegGenEdge._seg.new_data(true);
                                        }
                                    } );



    // The slider edits OPT_GRADIENT_LENGTH directly with a starting range of 0 to 0.5, which
    // update later replaces.
    _jtf_gl = new JDoubleOptionTFSlider(SegGenEdge.class,OPT_GRADIENT_LENGTH, 0, 0.5, 2, 8);

    GMPanel gm_gradient = new GMPanel();
    gm_gradient.setBorder( BorderFactory.createTitledBorder(
                                BorderFactory.createEtchedBorder(),"Gradient based",TitledBorder.CENTER,TitledBorder.TOP )); 
    gm_gradient.add("_gradient_selector", _gradient_selector);
    gm_gradient.add("_jtf_gl", _jtf_gl);
    gm_gradient.add("but_gen", but_gen);
    gm_gradient.set_layout("<table width='100%' cellpadding='2' border='0'>"+
                           "  <tr>"+
                           "    <td colspan='3' fill='horizontal'>::_jtf_gl::</td>"+
                           "  </tr><tr>"+
                           "    <td anchor='east'>Gradient Function</td>"+
                           "    <td anchor='west'>::_gradient_selector::</td>"+
                           "    <td anchor='east'>::but_gen::</td>"+
                           "  </tr>"+
                           "</table>");
    
    add("gm_gradient", gm_gradient);
    set_layout("<table width='100%' cellpadding='2' border='0'>"+
               "  <tr>"+
               "    <td>::gm_gradient::</td>"+
               "  </tr>"+
               "</table>");    
  }

  @Override
  public final void update(YObservable o, Message m)
  {
    super.update(o,m);
    
    if(m._type == VoxelCubeHistogram.M_VCH_UPDATE)
    {
      // Calculate Bounds
      ImageStack is = MasterControl.get_is();
      RegularGrid3i vc = is.get_voxel_cube();
      // Central differences are used here whatever the combo box holds, so the slider range
      // follows this function only.
      GradientSettings gradient_settings = new GradientSettings(GradientSettings.GradientFuncType.CENTRAL_DIFFERENCES, GradientSettings.CachingMethodType.ON_THE_FLY);
      // The histogram changes with the volume, so gradients kept for the one before are dropped.
      Gradients.mark_obsolete();
      Gradients g = Gradients.get_instance(gradient_settings, vc, is.get_voxel_value_range());
      GradientData gradient_data = g.get_data();
      float min = Float.MAX_VALUE;
      float max = Float.MIN_NORMAL;
      float length;
      Vector3f v = new Vector3f();
      int dim_x = vc.get_dim_x();
      int dim_y = vc.get_dim_y();
      int dim_z = vc.get_dim_z();      
      // Starts and stops one voxel from each face so the differences never read outside the cube.
      for(int z=1; z < dim_z-1; z++)
      for(int y=1; y < dim_y-1; y++)
      {
        int idx = z*vc.get_img_size() + y*dim_x + 1;
        for(int x=1; x < dim_x-1; x++)                                    
        {         
          gradient_data.get(vc,idx++,v);
          length = v.lengthSquared();          
          if( length < min )
          {
            min = length;
          }           
          if( length > max )
          {
            max = length;
          }           
        }
      }
      // The upper end is a quarter of the largest squared length. Example: min 0 and max 400 give
      // range 0 to 100 and a starting value of 50.
      max = max/4;     
      
      _jtf_gl.setMinimum(min);
      _jtf_gl.setMaximum(max);        
      // The threshold starts in the middle of the new range, so the last chosen value is replaced
      // on every histogram update.
      _jtf_gl.setValue( min + (max-min)/2 ); 
    }
  }

}
