package main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

/** Builds and renders the histogram of the voxel cube.
    It gets updated automatically whenever the ImageStack is finished updating
    itself.
*/
public final class VoxelCubeHistogram extends YObservable
									  implements YObserverWantsAWTThread {

   //
   // constants
   //
   public static int M_VCH_UPDATE = Message.register_message(
       "VoxelCubeHistogram Update");

   // attributes
   public int[]   _histo;
   public int     _min_value;
   public int     _max_value;
   /**
    * Both indices are inclusive; render_image turns the max into an exclusive bound by adding 1.
    */
   public int     _min_nonzero_index;  // the first occurence of a value > 0
   public int     _max_nonzero_index;  // last occurence of a value > 0
   public int     _nonzero_peak;
   public final ImageStack _is;

   //
   // methods
   //
   public VoxelCubeHistogram(ImageStack is) {
	   // _is must be set first because build_histogram reads it. Observing starts only after the
	   // first build.
	   _is = is;
	   build_histogram();
	   _is.addObserver(this, "VoxelCubeHistogram()");
   } // VoxelCubeHistogram()

   private void build_histogram() {
	   final RegularGrid3i vc = _is.get_voxel_cube();
	   // The array has one bin per possible voxel value, and each voxel value is used directly as
	   // an index. Every value in the cube must therefore lie in [0, get_voxel_value_range()).
	   _histo = new int[_is.get_voxel_value_range()];
	   // These sentinels stay at MAX_VALUE/MIN_VALUE if the cube has no voxels.
	   _min_value = Integer.MAX_VALUE;
	   _max_value = Integer.MIN_VALUE;
	   // the peak ignores the zero bin
	   _nonzero_peak = 0;

	   for (int z = 0; z < vc.get_dim_z(); ++z)
	     for (int y = 0; y < vc.get_dim_y(); ++y)
	       for (int x = 0; x < vc.get_dim_x(); ++x) {
	    	int value = vc.get(x, y, z);
	        ++_histo[value];
	        if (value > _max_value)
	          _max_value = value;
	        if (value < _min_value)
	          _min_value = value;
	      }

	   for (int i = 1; i < _histo.length; ++i)
	     if (_histo[i] > _nonzero_peak)
	       _nonzero_peak = _histo[i];

	   // If no bin above 0 is filled, the index defaults to 1. For example, with all voxels zero
	   // and 4096 bins, the min index is 1 and the max index is 4095.
	   _min_nonzero_index = 1;
	   for (int i = 1; i < _histo.length; ++i)
	     if (_histo[i] > 0) {
	       _min_nonzero_index = i;
	       break;
	     }

	   // Bin 0 is never chosen here, so the range used by render_image always excludes the zero
	   // bin.
	   _max_nonzero_index = _histo.length-1;
	   for (int i = _histo.length-1; i > 0; --i)
	     if (_histo[i] > 0) {
	       _max_nonzero_index = i;
	       break;
	     }

	   // Observers are notified only after every field is recomputed, so they never see a
	   // half-built histogram.
	   setChanged();
	   notifyObservers(new Message(M_VCH_UPDATE, null));
   } // build_histogram

   /** Renders the histogram to the given buffered image.
   	   If show_full_range is set, the historgram is stretched along the whole
   	   range from 0 to the maximum voxel value. Otherwise, it starts at
   	   the first non-zero value and ends at the last one.
   */
   public final void render_image(BufferedImage img, Color bg_color,
	                               Color fg_color, boolean logarithmic_scale,
	                               boolean show_full_range) {
	
   	Graphics2D g2 = (Graphics2D) img.getGraphics();
   	int img_width = img.getWidth();
   	int img_height = img.getHeight();
   	g2.setColor(bg_color);
   	g2.fillRect(0,0,img_width,img_height);
   
   	// draw the histo to the local grid
    int min, max;
    if (show_full_range) {
      min = 0;
      // max is exclusive here, as it is in the other branch.
      max = _histo.length;
    } else {
      min = _min_nonzero_index;
      max = _max_nonzero_index + 1;
    }

    int range = max-min;
    // An empty histogram (nothing loaded yet) shows only the background.
    if (range <= 0) {
      g2.dispose();
      return;
    }
    int peak = Integer.MIN_VALUE;
   
    // With more bins than pixel columns, consecutive bins are summed per column. For example,
    // range 4096 and width 512 give 8 bins per pixel, so column i sums bins min+8i to min+8i+7.
    if (range >= img_width) {
      double values_per_pixel   = (double)range/img_width;
    	     // at least one value per pixel -> compress
      int    values[]   = new int[img_width];   
      
      for (int i = 0; i < values.length; ++i) {
        values[i] = 0;
        for (int j = (int)(i*values_per_pixel);
             j < (int)((i+1)*values_per_pixel); ++j)
          values[i] += _histo[min+j];
        if (values[i] > peak)
          peak = values[i];
      }   
   
      g2.setColor(fg_color);
   
   	  // find scale
      double scale;
      if (logarithmic_scale)
    	scale = (img_height-1)/Math.log(peak);
      else
    	scale = ((double)(img_height-1))/peak;
   
   	  // compute y positions (height)
      int value;
      for (int i = 0; i < values.length; ++i) {
        if (logarithmic_scale)
        	value = (values[i]>0) ? (int)(Math.log(values[i])*scale) : 0;
        else
          value = (int)(values[i]*scale);
   	    
   	    // draw line
        g2.drawLine(i, img_height-1, i, img_height-1-value);
      }
    
    } else {
    	// draw filled rectangles
    int values[]   = new int[range];
        // Each bin gets img_width/range pixels. For example, width 512 and range 128 give 4 pixels
        // per bin.
        double delta_x = (double)img_width/range;
      
        for (int i = 0; i < values.length; ++i) {
        	values[i] = _histo[min+i];
        	if (values[i] > peak)
        		peak = values[i];
        	}   
    
        g2.setColor(fg_color);
     	   
   		// find scale
    	double scale;
        if (logarithmic_scale)
    	  scale = ((double)(img_height-1))/Math.log(peak);
        else
    	  scale = ((double)(img_height-1))/peak;
   
   		// compute y positions (height)
        int value;
        for (int i = 0; i < values.length; ++i) {
          if (logarithmic_scale)
        	value = (values[i]>0) ? (int) (Math.log(values[i])*scale) : 0;
        else
          value = (int) (values[i]*scale);
    	    
        // draw line
        g2.drawLine((int)(i*delta_x), img_height-1, (int)(i*delta_x), 
        		img_height-1-value);
        // draw top and right line
        g2.drawLine((int)(i*delta_x), img_height-1-value,
    		(int)((i+1)*delta_x), img_height-1-value);
        g2.drawLine((int)((i+1)*delta_x), img_height-1,
                    (int)((i+1)*delta_x), img_height-1-value);
        }   
      
    } // else (painting filled rectangles)
    g2.dispose();
   } // render_image
   
   //
   // interface YObserverWantsAWTThread
   //
   @Override
   public final void update(YObservable o, Message m) {
	   // The histogram is rebuilt only when loading, resizing or 3D filtering has finished, so it
	   // never reflects a partial cube.
	   if ((m._type == ImageStack.M_LOADING_END) ||
	           (m._type == ImageStack.M_RESIZE_END) ||
	           (m._type == ImageStack.M_FILTER3D_END))
	         build_histogram();
   }

} // class VoxelCubeHistogram
