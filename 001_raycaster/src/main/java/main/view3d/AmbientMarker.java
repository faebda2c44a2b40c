package main.view3d;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Ambient light has neither position nor direction, so this marker leaves root empty.
 */
public class AmbientMarker extends LightMarker
{

    @Override
    public void set_light_marker_state( LightModel m, Vector3f d, Point3f foc )
    {
        // empty marker for ambient light, no position.
    }
}
