/*
 * Supplies scene-graph pieces for light markers: static factories for wire and solid appearances,
 * lazily built cached geometries for an arrow and a cone, and a per-instance root BranchGroup that
 * subclasses fill. Shape sizes come from the static constants. Each geometry getter builds its
 * array on the first call and returns that same instance afterwards, so every marker shares it.
 * Subclasses pair a wire and a solid shape and implement set_light_marker_state to pose them from
 * the light model, direction and focus.
 */
package main.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public abstract class LightMarker
{
    // Factory methods:
    static int n;
    /**
     * n is the number of slices around the arrow; d1 is the shaft radius, d2 the head radius and h
     * the height where the head starts, with the tip at z=1.
     */
    static float d1;
    static float d2;
    static float h;
    static {
        n  = 20;
        d1 = 0.1f;
        d2 = 0.3f;
        h  = 0.61f;
    }

    /**
     * Green, half transparent with blending, drawn as polygon outlines; the negative polygon
     * offset pulls the outline toward the viewer while the solid appearances push their fill back
     * with positive offsets, so an outline and a fill of the same shape do not fight in the depth
     * buffer.
     */
    public static Appearance make_wire_appearance()
    {
        Appearance r = new Appearance();
        ColoringAttributes catt = new ColoringAttributes();
        catt.setColor( 0.0f, 1.0f, 0.0f );

        PolygonAttributes patt = new PolygonAttributes();
        patt.setPolygonMode( PolygonAttributes.POLYGON_LINE );
        patt.setPolygonOffset( -100.0f );
        patt.setPolygonOffsetFactor( -0.1f );
        r.setPolygonAttributes( patt );

        LineAttributes latt = new LineAttributes();
        r.setLineAttributes( latt );
        r.setPolygonAttributes( patt );

        TransparencyAttributes trap = new TransparencyAttributes();
        trap.setTransparency( 0.5f );
        trap.setTransparencyMode( TransparencyAttributes.BLENDED );
        r.setTransparencyAttributes( trap );
        r.setColoringAttributes( catt );
        return r;
    }

    public static Appearance make_solid_appearance( float r, float g, float b )
    {
        Appearance ret = new Appearance();

        PolygonAttributes patt = new PolygonAttributes();
        patt.setPolygonOffset( 10.0f );
        patt.setPolygonOffsetFactor( 1.0f );

        ColoringAttributes catt = new ColoringAttributes();
        catt.setColor( r, g, b );
        ret.setColoringAttributes( catt );
        ret.setPolygonAttributes( patt );
        return ret;
    }

    /**
     * Here a is the Java 3D transparency value (0 opaque, 1 invisible), and culling is off so both
     * faces of open surfaces show.
     */
    public static Appearance make_solid_appearance( float r, float g, float b, float a )
    {
        Appearance ret = new Appearance();

        PolygonAttributes patt = new PolygonAttributes();
        patt.setCullFace( PolygonAttributes.CULL_NONE );
        patt.setPolygonOffset( 100.0f );
        patt.setPolygonOffsetFactor( 0.1f );

        ColoringAttributes catt = new ColoringAttributes();
        catt.setColor( r, g, b );

        ret.setColoringAttributes( catt );

        TransparencyAttributes tatt = new TransparencyAttributes();
        tatt.setTransparencyMode( TransparencyAttributes.BLENDED );
        tatt.setTransparency( a );
        ret.setTransparencyAttributes( tatt );

        ret.setPolygonAttributes( patt );
        return ret;
    }

    public static Geometry get_cone_lines()
    {
        if( _cone_lines == null )
        {
            int rres = 25;
            int seg = 10;
            // A cone with its apex at the origin and radius equal to height, reaching radius 1 at
            // z=1: rres=25 angles times seg=10 levels, each cell adding two line segments, so
            // 4*10*25=1000 vertices.
            _cone_lines = new LineArray( 4*seg*rres, LineArray.COORDINATES);

            Point3f point = new Point3f();
            int i;
            for( i = 0; i < rres; i++ )
            {
                for( int j = 0; j < seg; j++ )
                {
                    // Slots off and off+1 form a segment along the ring at level j+1 to the
                    // previous angle, because off+1 is written in the iteration for angle i-1
                    // through off2+1; slots off+2 and off+3 form the segment down the side from
                    // level j+1 to level j. For i=0, j=9 the point is (1,0,1).
                    int off         = 4*( i*seg + j);
                    int off2         = 4*( ((i+1)%rres)*seg + j);

                    double a = (i * 2f * Math.PI) / rres;
                    float s = (float) Math.sin( a ) * 1f;
                    float c = (float) Math.cos( a ) * 1f;
                    float y = (j+1)/(float)seg;
                    point.set( c*y, s*y, y );
                    _cone_lines.setCoordinate( off, point );
                    _cone_lines.setCoordinate( off2+1, point );
                    _cone_lines.setCoordinate( off+2, point );
                    y = j/(float)seg;
                    point.set( c*y, s*y, y );
                    _cone_lines.setCoordinate( off+3, point );
                }
            }
        }
        return _cone_lines;
    }

    public static Geometry get_cone()
    {
        if( _cone == null )
        {
            int rres = 25;
            // 2*25 triangles: the first 25 join two neighbouring rim points to the apex at the
            // origin, and the second 25 close the rim with a cap centred at (0,0,1).
            _cone = new TriangleArray( 2*3*rres, TriangleArray.COORDINATES );
            Point3f point = new Point3f();
            int i;
            for( i = 0; i < rres; i++ )
            {
                int off         = i;
                int off2         = (i+1) %rres;

                double a = (i * 2f * Math.PI) / rres;
                float s = (float) Math.sin( a );
                float c = (float) Math.cos( a );
                point.set( c, s, 1f );
                _cone.setCoordinate( 3*off, point );
                // Each rim point is also written as a vertex of the neighbouring triangle; the two
                // rim vertices appear in opposite order in side and cap triangles, so their
                // winding differs.
                _cone.setCoordinate( 3*off2+1, point );
                _cone.setCoordinate( 3*rres + 3*off2, point );
                _cone.setCoordinate( 3*rres + 3*off + 1, point );
                point.set( 0f, 0f, 0f );
                _cone.setCoordinate( 3*off+2, point );
                point.set( 0f, 0f, 1f );
                _cone.setCoordinate( 3*rres + 3*off+2, point );
            }
        }
        return _cone;
    }

    public static Geometry get_arrow_lines()
    {
        if( _arrow_lines == null )
        {
            // Five segments per slice, 2*5*20=200 vertices: slots 0-1, 2-3 and 4-5 are ring pieces
            // from slice i to the previous slice at the base, at the top of the shaft and at the
            // rim of the head; 6-7 is the shaft edge from z=0 to h and 8-9 the head edge from
            // radius d2 at h to the tip.
            _arrow_lines = new LineArray( 5*2*n, LineArray.COORDINATES);

            Point3f point = new Point3f();
            int i;
            for( i = 0; i < n; i++ )
            {
                int i_2         = i;
                int i_2p1       = (i+1) %n;

                double a = (i_2 * 2f * Math.PI) / n;
                float s = (float) Math.sin( a )*(1 + 0*_epsilon);
                float c = (float) Math.cos( a )*(1 + 0*_epsilon);
                point.set( c*d1, s*d1, 0f*_epsilon );
                _arrow_lines.setCoordinate( 0 + 2*5*i, point );
                _arrow_lines.setCoordinate( 1 + 2*5*i_2p1, point );
                _arrow_lines.setCoordinate( 6 + 2*5*i, point );
                point.set( c*d1, s*d1, h-0f*_epsilon );
                _arrow_lines.setCoordinate( 2 + 2*5*i, point );
                _arrow_lines.setCoordinate( 3 + 2*5*i_2p1, point );
                _arrow_lines.setCoordinate( 7 + 2*5*i, point );
                point.set( c*d2, s*d2, h-0f*_epsilon );
                _arrow_lines.setCoordinate( 4 + 2*5*i, point );
                _arrow_lines.setCoordinate( 5 + 2*5*i_2p1, point );
                _arrow_lines.setCoordinate( 8 + 2*5*i, point );
                point.set( 0f, 0f, 1+0f*_epsilon );
                _arrow_lines.setCoordinate( 9 + 2*5*i, point );
            }
        }
        return _arrow_lines;
    }
    public static Geometry get_arrow()
    {
        if( _arrow == null )
        {
            // 2+3*20=62 vertices (base centre 0, tip 1, three ring points per slice) and
            // 3*6*20=360 indices, six triangles per slice.
            _arrow = new IndexedTriangleArray( 2+3*n, IndexedTriangleArray.COORDINATES, 3*6*n );
            Point3f point = new Point3f();
            point.set( 0f, 0f, 0f );
            _arrow.setCoordinate( 0, point );
            point.set( 0f, 0f, 1f );
            _arrow.setCoordinate( 1, point );

            int i;
            for( i = 0; i < n; i++ )
            {

                double a = i * 2f * Math.PI / n;
                float s = (float) Math.sin( a );
                float c = (float) Math.cos( a );
                // 3 vertices per slice, skipping the ones allocated for base (0) and tip (1).
                int i_3 = 2+3*i;
                // i_3p2 is the first vertex of the next slice, wrapping to slice 0 after the last;
                // i=19 gives 2+3*0=2.
                int i_3p2 = 2+3*((i+1) %n);
                point.set( c*d1, s*d1, 0f );
                _arrow.setCoordinate( i_3, point );
                point.set( c*d1, s*d1, h );
                _arrow.setCoordinate( 1+i_3, point );
                point.set( c*d2, s*d2, h );
                _arrow.setCoordinate( 2+i_3, point );
                // Each slice owns 18 index slots starting at p; the slot written, not the order of
                // the calls, decides each triangle's vertex order.
                int p = i*18;

                // bottom cap
                _arrow.setCoordinateIndex( p+1, 0 );
                _arrow.setCoordinateIndex( p+0, i_3 );
                _arrow.setCoordinateIndex( p+2, i_3p2 );
                // shaft
                _arrow.setCoordinateIndex( p+3, i_3 );
                _arrow.setCoordinateIndex( p+4, i_3p2 );
                _arrow.setCoordinateIndex( p+5, i_3p2+1 );
                // The shaft quad between this slice and the next is split into two triangles, as
                // is the flat ring at z=h that follows.
                _arrow.setCoordinateIndex( p+7, i_3 );
                _arrow.setCoordinateIndex( p+6, i_3+1 );
                _arrow.setCoordinateIndex( p+8, i_3p2+1 );
                // ring under the head
                _arrow.setCoordinateIndex( p+9, i_3+1 );
                _arrow.setCoordinateIndex( p+10, i_3p2+1 );
                _arrow.setCoordinateIndex( p+11, i_3p2+2 );
                _arrow.setCoordinateIndex( p+13, i_3+1 );
                _arrow.setCoordinateIndex( p+12, i_3+2 );
                _arrow.setCoordinateIndex( p+14, i_3p2+2 );
                // head
                _arrow.setCoordinateIndex( p+15, i_3+2 );
                _arrow.setCoordinateIndex( p+16, i_3p2+2 );
                _arrow.setCoordinateIndex( p+17, 1 );
            }
        }
        return _arrow;
    }

    private static IndexedTriangleArray _arrow;
    private static TriangleArray _cone;
    private static LineArray _arrow_lines;
    private static LineArray _cone_lines;
    /**
     * The cached geometries stay null until their getter first runs.
     */
    private static float _epsilon = 0;

    // End factory methods

    public BranchGroup get_root()
    {
        // Subclasses attach their transform groups to this root; callers insert it into the scene.
        return root;
    }

    /**
     * Implementations pose the marker from the model and may ignore direction or focus.
     */
    public abstract void set_light_marker_state( LightModel m, Vector3f light_dir, Point3f focus );
    protected final BranchGroup root = new BranchGroup();
}
