/*
 * Shows a point light as a small sphere, wire and solid copies of radius 0.05 under one transform
 * group, moved to the light model's position whenever the marker state is set.
 */
package main.view3d;

import com.sun.j3d.utils.geometry.Sphere;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class PointMarker extends LightMarker
{

    public PointMarker()
    {
        root.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
        _translate.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
        root.addChild( _translate );

        //wire
        float rad = 0.05f;
        // Twenty divisions; the outline appearance's offset lets the wire sphere show over the
        // filled one of equal radius.
        Sphere s3d = new Sphere( rad, 0, 20, make_wire_appearance() );
        _translate.addChild( s3d );

        // filled
        s3d = new Sphere( rad, 0, 20, make_solid_appearance(0.2f,0.2f,0.2f) );
        _translate.addChild( s3d );
    }

    TransformGroup _translate = new TransformGroup();

    @Override
    public void set_light_marker_state( LightModel m, Vector3f light_dir, Point3f focus )
    {
        // Direction and focus are ignored; only the model's position sets the translation.
        Point3f pos = m.get_position( new Point3f() );
        Transform3D tr = new Transform3D();
        tr.setTranslation( new Vector3f( pos ) );
        _translate.setTransform( tr );
    }
}
