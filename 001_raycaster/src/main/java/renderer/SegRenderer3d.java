/*
 * Builds two nested switches: the outer one shows or hides everything, and the inner one picks the
 * points (child 0, under a TransformGroup) and the surface (child 1) by a bit mask. create_scene
 * reads the options, sets both switches, updates the viewport's list of shown segments and
 * restarts the thread of each shown part. Points3dRenderThread and MC3dRenderThread write the
 * geometry into the shapes. A segment-changed message refreshes the colour and restarts the parts,
 * and any option change restarts them too.
 */
package renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;

import main.Message;
import main.Segment;
import main.YaDiV;
import main.view3d.Viewport3d;

import misc.GeometryTools;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * A segment in the 3D view: its voxels as points and, when chosen, its surface, in its colour.
 * Both are computed by background threads whenever the segment changes.
 */
public class SegRenderer3d extends Renderer3d implements SettingsOwner, YObserver {

	public static final String OPT_VISIBLE = Settings.register_bool_opt(SegRenderer3d.class, "visible", "Shows the segment", true);
	public static final String OPT_SHOW_POINTS = Settings.register_bool_opt(SegRenderer3d.class, "show points", "Shows the voxels as points", true);
	public static final String OPT_SHOW_MC = Settings.register_bool_opt(SegRenderer3d.class, "show surface", "Shows the surface (marching tetrahedra)", false);
	public static final String OPT_POINT_DIST = Settings.register_int_opt(SegRenderer3d.class, "point distance", "Only every n-th voxel is shown as a point", 1);

	private final Segment _seg;
	private final Switch _switch = new Switch();
	private final Switch _parts = new Switch();
	private final TransformGroup _tg_points = new TransformGroup();
	private final Shape3D _shp_points = new Shape3D();
	private final Shape3D _shp_mc = new Shape3D();
	private final ColoringAttributes _ca = new ColoringAttributes();
	private final Material _material = new Material();
	/**
	 * Null until a part is first shown; kept so that a thread still alive is reused.
	 */
	private RenderThread _points_thread, _mc_thread;

	public SegRenderer3d(Viewport3d v3d, int scene_id, Segment seg) {
		super(v3d, scene_id);
		_seg = seg;
		Settings.register_owner(this);

		// The capabilities are set before the group is attached, so that colour, material and
		// geometry can still be written once live.
		_ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		_material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		_material.setSpecularColor(0.3f, 0.3f, 0.3f);
		Appearance ap_points = new Appearance();
		ap_points.setColoringAttributes(_ca);
		// Points 2 pixels wide, without antialiasing.
		ap_points.setPointAttributes(new PointAttributes(2, false));
		_shp_points.setAppearance(ap_points);
		_shp_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_tg_points.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_tg_points.addChild(_shp_points);

		Appearance ap_mc = new Appearance();
		ap_mc.setMaterial(_material);
		// CULL_NONE draws both faces, and the last argument flips the normals of back faces so
		// that they are lit too.
		ap_mc.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));
		_shp_mc.setAppearance(ap_mc);
		_shp_mc.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		_shp_mc.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		_parts.setCapability(Switch.ALLOW_SWITCH_WRITE);
		// The order matters: bit 0 of the mask in create_scene is the points and bit 1 the
		// surface.
		_parts.addChild(_tg_points);
		_parts.addChild(_shp_mc);
		_switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		_switch.addChild(_parts);
		BranchGroup bg = get_group();
		bg.addChild(_switch);

		set_color();
		create_scene();
		seg.addObserver(this, "SegRenderer3d()");
		v3d.add_renderer(this);
	}

	private void set_color() {
		// The mask drops any alpha bits; the same colour feeds the points and the lit surface.
		Color3f c = new Color3f(new java.awt.Color(_seg.get_color() & 0xFFFFFF));
		_ca.setColor(c);
		_material.setDiffuseColor(c);
		_material.setAmbientColor(c);
	}

	/**
	 * Shows the chosen parts and computes them again for the current voxels.
	 */
	public void create_scene() {
		boolean visible = Settings.get_bool_option(this, OPT_VISIBLE);
		boolean points = Settings.get_bool_option(this, OPT_SHOW_POINTS);
		boolean mc = Settings.get_bool_option(this, OPT_SHOW_MC);
		_switch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
		java.util.BitSet parts = new java.util.BitSet(2);
		parts.set(0, points);
		parts.set(1, mc);
		// CHILD_MASK shows the children whose bits are set. For example, points off and surface on
		// sets only bit 1.
		_parts.setWhichChild(Switch.CHILD_MASK);
		_parts.setChildMask(parts);
		// The list is locked while it changes; contains keeps the segment in it at most once.
		synchronized (_v3d._shown_seg_vec) {
			// left in place when shown, for Viewport3d.render_scene walks this list
			if (!visible)
				_v3d._shown_seg_vec.remove(_seg);
			else if (!_v3d._shown_seg_vec.contains(_seg))
				_v3d._shown_seg_vec.add(_seg);
		}
		// Hidden parts keep their last geometry, and their threads are not restarted until they
		// are shown again.
		if (visible && points)
			_points_thread = restart(_points_thread, true);
		if (visible && mc)
			_mc_thread = restart(_mc_thread, false);
	}

	/**
	 * Asks a running thread for another pass, or starts a new one.
	 */
	private synchronized RenderThread restart(RenderThread t, boolean points) {
		// A live thread is asked for another pass instead of a new thread being started;
		// MC3dRenderThread's my_run loops while _restart is set.
		if (t != null && t.isAlive()) {
			t.restart();
			return t;
		}
		t = points ? new Points3dRenderThread(this, _seg, _shp_points, _tg_points) : new MC3dRenderThread(this, _seg, _shp_mc);
		t.restart();
		return t;
	}

	/**
	 * Writes the surface of the current voxels to a TriaSurf file.
	 */
	public void export_mc(String file_name, Transform3D trans, boolean export_normals) {
		// Computed on the calling thread from the current voxels, whether or not the surface part
		// is shown or its thread has finished.
		IndexedTriangleArray ita = MC3dRenderThread.compute(_seg.get_bc());
		// compute returns null when the bit cube's bounding box is empty.
		if (ita == null) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "The segment " + _seg.get_name() + " is empty: no surface to export");
			return;
		}
		// Wrapped in a new Shape3D, so the shown _shp_mc is not touched.
		GeometryTools.export_mc_surface(_seg, file_name, new Shape3D(ita), null, trans, export_normals);
	}

	public void update(YObservable o, Message m) {
		// Other message types are ignored; a change of the segment refreshes both the colour and
		// the geometry.
		if (m._type == Segment.M_SEG_CHANGED) {
			set_color();
			create_scene();
		}
	}

	public String get_name() {
		return "SegRenderer3d " + _seg.get_name();
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		// Every option change, whatever its name, recomputes both shown parts.
		create_scene();
	}
}
