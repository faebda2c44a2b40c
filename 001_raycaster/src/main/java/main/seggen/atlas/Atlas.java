package main.seggen.atlas;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;
import misc.transform.AffineTransformation;
import misc.transform.Transformation;

/**
 * Singleton holding the atlas voxel cube and the transformation that maps atlas voxel indices onto
 * indices of the master image stack. It observes its own image stack only while that stack is
 * loading.
 */
public final class Atlas extends YObservable implements YObserver {
  public final static int M_ATLAS_LOADED =
    Message.register_message("Atlas Loaded");
  public final static int M_ATLAS_TRANSFORMATION_SET =
    Message.register_message("Atlas trans changed");

  //MEMBERS
  private RegularGrid3i      _vc;
  private ImageStack         _atlas_is   = null;
  private Transformation     _transformation  = new AffineTransformation();
  /**
   * Created on the first call to get_instance.
   */
  private static Atlas       _instance   = null;
  private int                _voxel_value_range = 0;
  private String             _dir;

  //C'TOR
  private Atlas() {
  }

  public static Atlas get_instance() {
    if( _instance == null )
      _instance = new Atlas();

    return _instance;
  }

  /**
   * The observer is registered before loading starts, so the end message cannot be missed if
   * loading finishes inside init_from_dir. _vc and the value range are filled only when
   * M_LOADING_END arrives; until then _vc is null.
   */
  public void init_from_dir( String dir ) {     
    _dir        = new String( dir );
    _atlas_is   = new ImageStack();
    _atlas_is.addObserver( this, "Atlas::init_from_dir" );
    _atlas_is.init_from_dir( dir );
  }

  public String get_dir() {
    return _dir;
  }

  public RegularGrid3i get_voxel_cube() {
    return _vc;
  }

  /**
   * Observers are notified on every call, even when the same transformation is set again.
   */
  public void set_trans(Transformation transformation ) {
    _transformation = transformation;
    //inform our observers that a transformation has been set
    setChanged();
    notifyObservers( new Message( M_ATLAS_TRANSFORMATION_SET, null ) );
  }

  public Transformation get_trans() {
    return _transformation;
  }

  public void reset_trans() {
    Transformation t = new AffineTransformation();
    set_trans( t );
  }

  /**
   * Forward mapping: each segment voxel is written to its rounded target. The target cube is sized
   * like the master image stack, not like the segment. Targets outside it are dropped. Targets hit
   * by no source keep the new cube's initial value. When several sources hit one target, the last
   * in z, y, x order wins.
   */
  public void transform_segment( Segment segment ) {
    //get the segment's bitcube
	BitCube seg_cube = segment.get_bc();
	
    final BitCube final_cube =
      new BitCube( MasterControl.get_is().get_dim_x(),
                   MasterControl.get_is().get_dim_y(),
                   MasterControl.get_is().get_dim_z() );
    
    //map every voxel through the transformation, rounding to the nearest target voxel
    for( int z=0; z<seg_cube.get_dim_z(); z++ )
      for( int y=0; y<seg_cube.get_dim_y(); y++ )
        for( int x=0; x<seg_cube.get_dim_x(); x++ ) {
          Point3f result = _transformation.transform( x, y, z );
          // Adding 0.5 then flooring rounds: 2.5 becomes 3 and 2.4 becomes 2, and -0.7 becomes -1,
          // outside the cube.
          int x_result = (int)Math.floor(result.x + 0.5);
          int y_result = (int)Math.floor(result.y + 0.5);
          int z_result = (int)Math.floor(result.z + 0.5);
                  
	      if( x_result>=0 && x_result < final_cube.get_dim_x() &&
              y_result>=0 && y_result < final_cube.get_dim_y() &&
              z_result>=0 && z_result < final_cube.get_dim_z() ) {
            final_cube.setXYZ( x_result, y_result, z_result, seg_cube.getXYZ( x, y, z ) );
          } // if
        } // for

    //can set bitcube to segment
    segment.set_bc( final_cube );
  } 

  //atlas depth will be part of the voxel cube histogram and thus needs
  //access
  public int get_voxel_value_range() {
    // Stays 0 until the atlas has finished loading.
    return _voxel_value_range;
  }

  //=yobservable interface===========================================
  @Override
  public void update( YObservable o, Message m ) {

    //if the atlas has been successfully loaded
    if( m._type == ImageStack.M_LOADING_END ) {

      //take over the voxel cube
      _vc = _atlas_is.get_voxel_cube();
      _voxel_value_range = _atlas_is.get_voxel_value_range();
      
      // The ratio of atlas spacing to image spacing maps atlas indices to image indices. With
      // atlas spacing 2.0 and image spacing 0.5, the scale is 4, so atlas index 10 maps to image
      // index 40. The master image stack must already be loaded.
      double y_scale = _atlas_is.get_y_spacing()/MasterControl.get_is().get_y_spacing();
      double x_scale = _atlas_is.get_x_spacing()/MasterControl.get_is().get_x_spacing();
      double z_scale = _atlas_is.get_z_spacing()/MasterControl.get_is().get_z_spacing();
      Transform3D t = new Transform3D();
	  t.setScale( new Vector3d( x_scale, y_scale, z_scale ) );
      // Any earlier transformation is replaced here. M_ATLAS_TRANSFORMATION_SET fires before
      // M_ATLAS_LOADED.
      set_trans( new AffineTransformation(t) );
      
      
      //stop observing the atlas image stack
      o.deleteObserver( this );

      //from now on we don't need the atlas image stack any more
      _atlas_is = null;
      // Sent only after _vc, the value range and the transformation are all set.
      setChanged();
      notifyObservers( new Message( M_ATLAS_LOADED, null ) );
    } // if 
  } // update
} // class
