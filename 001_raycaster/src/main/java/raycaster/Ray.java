/*
 * Holds one ray with a normalized direction, so t in eval is a distance along it, plus the
 * per-pixel state of its rendering. That state is the colour accumulated by
 * RenderContext.render_interval, a termination flag, and per-segment inside and surface-crossing
 * flags. set_render_context sizes the flag arrays and must come before init, which resets the
 * state for each new direction. box_intersection clips the ray against an axis-aligned box to give
 * the parameter interval to render.
 */
package raycaster;

import java.util.Arrays;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public final class Ray
{
    private final Point3f _base = new Point3f();
    private final Vector3f _dir  = new Vector3f();
    private RenderContext _render_context;


    public Ray(Point3f base, Vector3f dir) {
        _base.set(base);
        _dir.set(dir);
        _dir.normalize();
    }
    public Ray() {
    }
    public Point3f get_base() { return(_base); }
    public Vector3f get_dir() { return(_dir); }

    public void set(Point3f base, Vector3f dir) {
        _base.set(base);
        _dir.set(dir);
        _dir.normalize();
    }

    public Point3f eval(float t) {
        Point3f ret = new Point3f();
        ret.scaleAdd(t, _dir, _base);
        return (ret);
    }
    public void eval(float t, Point3f p) {
        p.scaleAdd(t,_dir, _base);
    }

    public void transform(Transform3D transformation) {
        // Points take the full transform while the direction takes only its linear part, so the
        // direction is renormalized in case of scaling.
        transformation.transform(_base);
        transformation.transform(_dir);
        _dir.normalize();
    }

    private boolean _terminated = false;
    private final Color4f _color = new Color4f();
    private boolean[] _inside_segment;
    private boolean[] _segment_surface_traversed;

    public final void set_render_context(RenderContext render_context) {
        _render_context = render_context;
        // One inside flag and one crossing flag per segment; the arrays are replaced whenever the
        // context changes.
        int segment_count = _render_context.get_segment_settings().get_segment_count();
        _inside_segment = new boolean[segment_count];
        _segment_surface_traversed = new boolean[segment_count];
    }

    public final void render_interval(float t_min, float t_max) {
        // The context accumulates into _color and reports whether the ray needs no more samples.
        _terminated = _render_context.render_interval(this, t_min, t_max, _color);
    }

    public final boolean is_terminated() { return(_terminated); }

    public final void get_color(Color4f result_color, Color4f background) {
        // Composites the accumulated colour over the background as colour + (1 - alpha) *
        // background, so alpha 0.75 lets a quarter of the background through.
        result_color.scaleAdd(1.0f - _color.w, background, _color);
    }

    public final void set_base(Point3f base) {
        _base.set(base);
    }
    public final void init(Vector3f dir) {
        // Normalizes the new direction into _dir and clears the colour to fully transparent.
        _dir.normalize(dir);
        _color.set(0.0f,0.0f,0.0f,0.0f);
        _terminated = false;
        Arrays.fill(_inside_segment, false);
        Arrays.fill(_segment_surface_traversed,false);
    }
    public final boolean has_traversed_segment_surface(int i) { return(_segment_surface_traversed[i]); }
    public final void set_inside_segment(int i) {
        // The crossing flag is true only when this call moves the ray from outside to inside the
        // segment; a repeated call clears it.
        if(_inside_segment[i])
            _segment_surface_traversed[i] = false;
        else
            _segment_surface_traversed[i] = true;
        _inside_segment[i] = true;
    }
    public final void set_outside_segment(int i) {
        // Symmetric: the flag is true only when leaving a segment the ray was inside.
        if(_inside_segment[i]) {
            _segment_surface_traversed[i] = true;
        }
        else
            _segment_surface_traversed[i] = false;
        _inside_segment[i] = false;
    }

    public static class BoxIntersection {
        float _near;
        float _far;
        /**
         * Scratch copies of base and direction, so the slab loop can index the axes.
         */
        float[] dir = new float[3];
        float[] base = new float[3];

        public BoxIntersection(float near, float far) {
            _near = near;
            _far =  far;
        }

        public BoxIntersection() {
            _far = 0.0f;
            _near = 0.0f;
        }

        public float get_near()  { return(_near); }
        public float get_far()  { return(_far); }
    }

    /**
     * Intersection algorithm with a cube
     * assumes that cube parallel to axes
     * @param box_min minimum point of cube
     * @param box_max maximu point of cube
     * @param intersection used for saving intersection params (have to be inited)
     * @return true if intersected, false if not
     */
    public boolean box_intersection ( float[] box_min,
                                      float[] box_max,
                                      BoxIntersection intersection) {
        float t_near = Float.NEGATIVE_INFINITY;
        float t_far = Float.POSITIVE_INFINITY;
        float t1,t2,tmp;
        float EPSILON = 0.00001f;

        intersection.dir[0] = _dir.x;
        intersection.dir[1] = _dir.y;
        intersection.dir[2] = _dir.z;

        intersection.base[0] =  _base.x;
        intersection.base[1] =  _base.y;
        intersection.base[2] =  _base.z;

        for(int i = 0; i < 3; i++) {
            // A direction component near zero means the ray runs parallel to that pair of planes,
            // so it hits only if its base already lies between them.
            if (Math.abs(intersection.dir[i]) < EPSILON ) {
                if (intersection.base[i] < box_min[i] || intersection.base[i] > box_max[i])
                    return false;
            }
            else {
                // Entry and exit parameters for this axis; t_near keeps the largest entry and
                // t_far the smallest exit. For base (0,0,0), direction (1,0,0) and box x from 2 to
                // 4, this gives 2 and 4.
                t1 = (box_min[i] - intersection.base[i]) / intersection.dir[i];
                t2 = (box_max[i] - intersection.base[i]) / intersection.dir[i];

                if (t1 > t2) { //swap
                    tmp = t1;
                    t1 = t2;
                    t2 = tmp;
                }
                if (t1 > t_near)
                    t_near = t1;
                if (t2 < t_far)
                    t_far = t2;
                if( t_near > t_far)
                    return false;
                // The whole box lies behind the base.
                if( t_far < 0)
                    return false;
            }
        }
        // t_near is negative when the base is inside the box.
        intersection._near = t_near;
        intersection._far = t_far;
        return true;
    }

}
