package renderer;

import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;

import main.Segment;

import misc.grid.BitCube;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Render the points of a segment to an existing Shape3D object in a separate Thread
 */
public class Points3dRenderThread extends RenderThread {
    // Identity transformation
    private static final Transform3D IDENTITY = new Transform3D();

    // Objects
    private final Segment _seg;
    private final TransformGroup _tg_points;
    private final Shape3D _shp_points;


    /**
     * Creates a new RenderThread Object
     */
    public Points3dRenderThread(SettingsOwner parent, Segment seg, Shape3D shp_points, TransformGroup tg_pts) {
        super(parent, false);
        _seg = seg;
        _shp_points = shp_points;
        _tg_points = tg_pts;
    }


    /**
     * (Super-Override) Render the PointArray.
     * This method is executed in it's own Thread
     */
    @Override
    public void my_run() {
        // Create new vertex list
        LinkedList<Point3f> v_list = new LinkedList<Point3f>();

        // _restart is cleared at the start of a pass, so a request raised while scanning leads to
        // one more full pass instead of being lost.
        do {
            // Reset restart flag
            _restart = false;
            
            // Clear vector
            v_list.clear();

            // Get bounding box
            BitCube bc = _seg.get_bc();
            // Copy bounds
            int bb_min[] = new int[3];
            int bb_max[] = new int[3];
            // Copies keep the loop limits fixed even if the bit cube's bound arrays change during
            // the scan.
            System.arraycopy(bc._bb_min, 0, bb_min, 0, 3);
            System.arraycopy(bc._bb_max, 0, bb_max, 0, 3);

            // Get params
            final int cluster_spacing = Settings.get_int_option(_parent, SegRenderer3d.OPT_POINT_DIST);

            // Empty bounding box: nothing to show
            if (bb_min[0] > bb_max[0]) {
                // A minimum above the maximum marks an empty box; the shape is cleared.
                _shp_points.setGeometry(null);
                return;
            }

            // Collect all points and cluster them
            int z = bb_min[2];
            // The do-while loops always test the minimum corner and then step by cluster_spacing,
            // so only every n-th voxel is sampled, e.g. spacing 2 over 0..5 tests 0, 2 and 4. The
            // spacing must be positive or the loops never end.
            do {
                int y = bb_min[1];
                do {
                    int x = bb_min[0];
                    do {
                        if (bc.getXYZ(x,y,z))
                            v_list.add(new Point3f(x,y,z));
                        x += cluster_spacing;
                    } while (x <= bb_max[0]);
                    y += cluster_spacing;
                } while (y <= bb_max[1]);
                z += cluster_spacing;
            } while (z <= bb_max[2]);

            if (v_list.size() > 0) {
                // Dump Vertice to an PointArray
                PointArray points = new PointArray(v_list.size(), GeometryArray.COORDINATES);
                int pos = 0;
                Iterator<Point3f> vli = v_list.iterator();
                while (vli.hasNext()) {
                    points.setCoordinate(pos, vli.next());
                    pos++;
                }

                // Set PointArray
                _tg_points.setTransform(IDENTITY);
                _shp_points.setGeometry(points);
            }
            else {
                _tg_points.setTransform(IDENTITY);
                _shp_points.setGeometry(null);
            }

        } while (_restart);
    }
}
