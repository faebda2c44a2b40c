/*
 * Keeps the latest joint histogram of atlas and image voxel values and paints it into an image as
 * a grey-level scatter plot. build_histogram swaps in a new EntropieComputer and similarity text,
 * then notifies observers. render_image reads that computer's hash-to-count table and turns each
 * hash back into an (atlas value, image value) pair. Each pair becomes one pixel in a plot area to
 * the right of and below two gradient axis bars. The largest count found while rendering is kept
 * for getMaxValue.
 */
package main.seggen.atlas;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import main.MasterControl;
import main.Message;
import main.YaDiV;
import main.seggen.atlas.similarity.EntropieComputer;

import misc.messages.YObservable;

/**
 *
 * Observable joint histogram of atlas and image voxel values. It extends
 * YObservable so that GUI components can display its latest state. It is a
 * singleton class.
 *
 */

public final class VoxelCubeJointHistogram extends YObservable {
  /**
   * Message type sent by build_histogram so observers learn that new data is in place.
   */
  public static int M_VCJH_UPDATE = Message.register_message("VoxelCubeJointHistogram Update");
  
  /**
   * Created eagerly when the class loads, so get_instance never returns null.
   */
  private static VoxelCubeJointHistogram _instance     = new VoxelCubeJointHistogram();
  
  /**
   * AXE_SIZE is the thickness of each axis bar in pixels and AXE_DIFF the gap after it, so the
   * plot area starts at pixel 7 on both axes.
   */
  public final static int AXE_SIZE = 5;
  public final static int AXE_DIFF = 2;
 
  /**
   * Set only by render_image, so it stays 0 until the first render.
   */
  private int _max_value = 0;
  private String _sim = "";
  private EntropieComputer _joint_entropy = new EntropieComputer();

  // C'TOR ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  private VoxelCubeJointHistogram() {
    
  }

  // MUTATOR /////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void build_histogram(EntropieComputer joint_entropy, String similarity) {
	// The computer is stored by reference, so later changes to it show up in getData and the next
	// render.
	_joint_entropy = joint_entropy;
	_sim =  similarity;
    
    // inform everybody
    setChanged();
    notifyObservers( new Message( M_VCJH_UPDATE));
  }
  
  public Hashtable<Integer, Integer> getData(){
	  return _joint_entropy.get_data();
  }
  
  public int getMaxValue() {
	  return _max_value;
  }

  // Rendering ////////////////////////////////////////////////////////////////////////////////////////////////////
  public final void render_image( BufferedImage img, Color backgroundColor ) {
    Graphics2D g2d = (Graphics2D) img.getGraphics();

    int width  = img.getWidth();
    int height = img.getHeight();

    // search for max of joint_histogram
    _max_value = 0;
    // An empty table leaves _max_value at 0 and draws no points.
    for( int hash : _joint_entropy.get_data().keySet() ) {
      int tmp = (int)_joint_entropy.get_data().get(hash);
      if( tmp > _max_value ) _max_value = tmp;
    } // for
    
    // This finds the largest count that differs from the maximum. Brightness is the logarithm of
    // the count scaled by that of secondMax: with secondMax 100 a count of 3 gives about 0.30, and
    // the maximum is held at 1.
    int secondMax = 0;
    for( int hash : _joint_entropy.get_data().keySet() ) {
        int tmp = (int)_joint_entropy.get_data().get(hash);
        if( tmp > secondMax && tmp != _max_value) secondMax = tmp;
      } // for
    
    // clear image
    g2d.setBackground(backgroundColor);
    g2d.clearRect( 0, 0, width, height );
    g2d.setColor(Color.BLACK);
    // Fills the plot area black, leaving the top and left strips free for the axis bars.
    g2d.fill( new Rectangle2D.Double( AXE_SIZE+AXE_DIFF, AXE_SIZE+AXE_DIFF, width-(AXE_SIZE+AXE_DIFF), height-(AXE_SIZE+AXE_DIFF) ) );
    
    // insert data    
    int voxelValueRange_image =  MasterControl.get_is().get_voxel_value_range();
    int voxelValueRange_atlas = Atlas.get_instance().get_voxel_value_range();
    
    float scale = (float) (1.0 / Math.log(1 + secondMax));
    
    int[] p = new int[2];
    for( int hash : _joint_entropy.get_data().keySet() ) {
      
      EntropieComputer.invert_hash( hash, p );
      
      // Scales the atlas value to x and the image value to y across the plot area: with an atlas
      // range of 100 and width 207, value 50 gives 50/100*200+7 = 107.
      p[0] = (int) (1.0*p[0]/voxelValueRange_atlas*(width-(AXE_SIZE+AXE_DIFF)) + AXE_SIZE + AXE_DIFF);
      p[1] = (int) (1.0*p[1]/voxelValueRange_image*(height-(AXE_SIZE+AXE_DIFF)) + AXE_SIZE + AXE_DIFF);
      
      // Black has hue and saturation 0, so each point is a grey whose lightness comes from the
      // brightness alone.
      float[] hsb = Color.RGBtoHSB(0, 0, 0, null);
      float brightness = Math.min(1f, scale * (float)Math.log(1 + _joint_entropy.get_data().get(hash)));
      
      Color c = new Color( Color.HSBtoRGB(hsb[0], hsb[1], brightness) );
      // If a point maps past the image edge, setRGB throws; the point is reported at debug level
      // and skipped, and the remaining points still draw.
      try {
        img.setRGB( p[0], p[1],  c.getRGB() );
      } catch( Exception ex ) {
        YaDiV.report( YaDiV.ReportType.REPORT_DEBUG, "p[0]: " + p[0] + " p[1]" + p[1] + " width " + width + " height " + height + " ->" + ex );
      }
    } // for
    
    // draw axes
    GradientPaint gradient = new GradientPaint(0f,AXE_SIZE+AXE_DIFF,Color.BLACK,0f,height, Color.WHITE);
    // The left bar shades from black at the plot top to white at the bottom, and the top bar from
    // black at the left to white at the right, following the direction in which values grow.
    g2d.setPaint(gradient);
    g2d.fill(new Rectangle2D.Double( 0, AXE_SIZE+AXE_DIFF, AXE_SIZE, height-(AXE_SIZE+AXE_DIFF) ));
    
    gradient = new GradientPaint(AXE_SIZE,0f,Color.BLACK,width, 0f,Color.WHITE);
    g2d.setPaint(gradient);
    g2d.fill(new Rectangle2D.Double( AXE_SIZE+AXE_DIFF, 0, width-(AXE_SIZE+AXE_DIFF), AXE_SIZE  ));
    
    // draw text
    GradientPaint white_gp = new GradientPaint(AXE_SIZE,0f,Color.WHITE,width, 0f,Color.WHITE);
    // The label is drawn in white near the bottom-left corner, over the plot.
    g2d.setPaint(white_gp);
    g2d.drawString("Similarity value: "+_sim, 10, height - 5);
  }


  // global access to instance
  public static VoxelCubeJointHistogram get_instance() {
    return _instance;
  }
} // class
