/*
 * Builds an arrow marker for a directional light: a wire copy and a solid copy of the shared arrow
 * geometry hang under one transform group. set_direction rewrites that transform so the arrow is
 * scaled, turned along the light direction and placed behind either the origin or the focus point.
 */
package main.view3d;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class DirectionalMarker extends LightMarker
{
    public DirectionalMarker()
    {
        root.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
        // Transform writes must be allowed before the node goes live, or the later setTransform
        // calls in set_direction would be refused.
        _dir_transform.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
        root.addChild( _dir_transform );

        //wire
        Shape3D s3d = new Shape3D();
        s3d.setGeometry( get_arrow_lines() );
        s3d.setAppearance( make_wire_appearance() );
        _dir_transform.addChild( s3d );

        // filled
        s3d = new Shape3D();
        s3d.setGeometry( get_arrow() );
        s3d.setAppearance( make_solid_appearance(0.2f,0.2f,0.2f) );
        _dir_transform.addChild( s3d );
    }
    TransformGroup _dir_transform = new TransformGroup();

    @Override
    public void set_light_marker_state( LightModel m, Vector3f d, Point3f foc )
    {
        // While tracing, the arrow is placed relative to the focus; otherwise d is normalized and
        // the arrow sits one unit back from the origin.
        if( m.is_tracing() )
        {
            set_direction( d, new Vector3f(foc) );
        }
        else
        {
            set_direction( d, null );
        }
    }

    public void set_direction( Vector3f d, Vector3f foc )
    {
        // normalize arrow to direction
        double a1 = Math.atan2( d.y, d.x );
        // a1 is the azimuth of d in the XY plane and a2 its angle from +Z; d=(0,0,1) gives a1=0,
        // a2=0 and no rotation.
        double a2 = Math.atan2( Math.sqrt( d.x* d.x + d.y * d.y ), d.z );

        Transform3D t = new Transform3D();

        // rotate around y, cone swings towards Z+.
        t.rotY( a2 );

        // temporarily store as trans2
        Transform3D t2 = new Transform3D();

        // rotate back to x+.
        t2.rotZ( a1 );

        // combine with current
        t2.mul( t );

        // fixed marker scale
        t2.setScale( 0.2f );

        // t is reused for the placement; d is copied next, so scaling it does not change the
        // caller's vector.
        t.setIdentity();
        // move to view: change sign!
        d = new Vector3f( d );

        if( foc == null )
        {
            d.normalize();
            d.scale( -1 );
            t.setTranslation( d );
        }
        else
        {
            // With a focus the length of d is kept, so the arrow sits at foc minus d.
            d.scale( -1 );
            d.add( foc );
            t.setTranslation( d );
        }

        //combine
        t.mul( t2 );
        t2.setIdentity();
        // Shifting by -1 along Z moves the arrow tip from z=1 to the local origin, so after
        // scaling and rotation the tip lands on the translated point and the arrow points along d;
        // for d=(0,0,1) without focus the tip is at (0,0,-1).
        t2.setTranslation( new Vector3f( 0, 0, -1 ) );
        t.mul( t2 );

        _dir_transform.setTransform( t );
    }
}
