/*
 * Builds Java 3D branches of textured quads for the loaded volume: flat slices at the active
 * images, and a volume display of translucent slices stacked along all three axes. show_planes and
 * show_cube each build a fresh BranchGroup and pass it to swap, which detaches the previous branch
 * and attaches the new one. They are called on resize, at the end of a 3D filter, and when one of
 * their options changes; the constructor builds nothing. When nothing is loaded or the options are
 * off, they build nothing and the old branch is only removed. All textures are painted by the one
 * BGImageRenderer2d, which must be allocated before it paints.
 */
package renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Slices of the volume in the 3D view, textured with the grey window of the 2D view: the slice
 * shown in the 2D view, the three orthogonal slices at the active images, and a volume display
 * of stacked translucent slices along all three axes.
 */
public class Tex2Renderer3d extends Renderer3d implements SettingsOwner, YObserver {

	/**
	 * Settings passes this same String back to settings_changed, which compares it with ==, so the
	 * registered reference must be used.
	 */
	public static final String OPT_RENDER_PLANE = Settings.register_bool_opt(Tex2Renderer3d.class, "render plane",
			"Shows the slice of the 2D view", true);
	public static final String OPT_RENDER_ORTHO = Settings.register_bool_opt(Tex2Renderer3d.class, "render ortho",
			"Shows the three orthogonal slices", false);
	public static final String OPT_RENDER_BG = Settings.register_bool_opt(Tex2Renderer3d.class, "render volume",
			"Shows the volume as stacked 2D textures", false);

	// largest texture side
	private static final int MAX_TEX = 256;
	// slices of the volume display along the longest axis
	private static final int CUBE_PLANES = 64;

	/**
	 * Paints every texture of this renderer; it is allocated in the constructor and again in
	 * resize once a volume is loaded.
	 */
	private final BGImageRenderer2d _bgir = new BGImageRenderer2d("BGIR Tex2");
	/**
	 * Branches currently attached, null while not shown; they change only through swap, so the
	 * previous one is always detached first.
	 */
	private BranchGroup _planes = null;
	private BranchGroup _cube = null;

	/**
	 * Registering as owner before any option is read lets per-owner values saved earlier take
	 * effect.
	 */
	public Tex2Renderer3d(Viewport3d v3d, int scene_id) {
		super(v3d, scene_id);
		Settings.register_owner(this);
		_bgir.allocate();
		MasterControl.get_is().addObserver(this, "Tex2Renderer3d()");
	}

	/**
	 * The slices show the voxels changed by a filter.
	 */
	public void update(YObservable o, Message m) {
		// Textures are painted copies of the voxels, so both kinds are rebuilt after a filter has
		// changed the data.
		if (m._type == ImageStack.M_FILTER3D_END) {
			show_planes();
			show_cube();
		}
	}

	/**
	 * Smallest power of two not below n, capped at MAX_TEX: 100 gives 128, 300 stops at 256, and 0
	 * or 1 gives 1.
	 */
	private static int pow2(int n) {
		int p = 1;
		while (p < n && p < MAX_TEX)
			p *= 2;
		return p;
	}

	private static boolean loaded() {
		return MasterControl.get_is().get_state() == ImageStack.STATE_LOADED;
	}

	/**
	 * Builds everything again for the volume loaded or resized.
	 */
	public void resize() {
		// show_planes and show_cube still run when nothing is loaded, so that they remove the
		// branches of an earlier volume.
		if (loaded()) {
			_bgir.allocate();
			_bgir.init_roi_func();
		}
		show_planes();
		show_cube();
	}

	/**
	 * Detaching needs ALLOW_DETACH, which both builders set on their branches; a null new_bg only
	 * removes the old one.
	 */
	private BranchGroup swap(BranchGroup old_bg, BranchGroup new_bg) {
		if (old_bg != null)
			old_bg.detach();
		if (new_bg != null)
			get_group().addChild(new_bg);
		return new_bg;
	}

	/**
	 * Shows the planes of the active images.
	 */
	public void show_planes() {
		BranchGroup bg = null;
		boolean plane = Settings.get_bool_option(this, OPT_RENDER_PLANE);
		boolean ortho = Settings.get_bool_option(this, OPT_RENDER_ORTHO);
		// With neither option set, bg stays null and swap removes the planes.
		if (loaded() && (plane || ortho)) {
			bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			ImageStack is = MasterControl.get_is();
			// Without a 2D view, mode 0 counts as shown; ortho adds all three modes, otherwise
			// only the mode matching the 2D view is added.
			int shown = MasterControl.get_v2d() == null ? 0 : MasterControl.get_v2d().get_view_mode();
			for (int mode = 0; mode < 3; mode++)
				if (ortho || mode == shown)
					bg.addChild(make_plane(mode, is.get_active_image(mode)));
		}
		_planes = swap(_planes, bg);
	}

	private Shape3D make_plane(int mode, int idx) {
		ImageStack is = MasterControl.get_is();
		// s = idx + 0.5 puts the quad through the centre of voxel layer idx.
		float dx = is.get_dim_x(), dy = is.get_dim_y(), dz = is.get_dim_z(), s = idx + 0.5f;
		// Mode 0 gives x by y, mode 1 y by z, and mode 2 x by z, matching the corner lists below.
		int w = mode == 1 ? (int) dy : (int) dx, h = mode == 0 ? (int) dy : (int) dz;
		// The image is rendered scaled to the power-of-two size, and the texture coordinates 0..1
		// stretch it back over the full quad.
		BufferedImage img = new BufferedImage(pow2(w), pow2(h), BufferedImage.TYPE_INT_ARGB);
		_bgir.render_scaled_alpha_bg_image(img, mode, idx, null, null);
		Texture2D tex = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, img.getWidth(), img.getHeight());
		tex.setImage(0, new ImageComponent2D(ImageComponent.FORMAT_RGBA, img, true, true));
		Appearance ap = new Appearance();
		ap.setTexture(tex);
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.REPLACE);
		ap.setTextureAttributes(ta);
		// No culling, so the slice stays visible from behind.
		ap.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		Point3f[] c;
		// Mode 0 lies at z = s, mode 1 at x = s, and mode 2 at y = s; the corners follow the order
		// of the texture coordinates (0,0), (1,0), (1,1), (0,1).
		if (mode == 0)
			c = new Point3f[] { new Point3f(0, 0, s), new Point3f(dx, 0, s), new Point3f(dx, dy, s), new Point3f(0, dy, s) };
		else if (mode == 1)
			c = new Point3f[] { new Point3f(s, 0, 0), new Point3f(s, dy, 0), new Point3f(s, dy, dz), new Point3f(s, 0, dz) };
		else
			c = new Point3f[] { new Point3f(0, s, 0), new Point3f(dx, s, 0), new Point3f(dx, s, dz), new Point3f(0, s, dz) };
		QuadArray qa = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		qa.setCoordinates(0, c);
		qa.setTextureCoordinates(0, 0, new TexCoord2f[] { new TexCoord2f(0, 0), new TexCoord2f(1, 0),
			new TexCoord2f(1, 1), new TexCoord2f(0, 1) });
		return new Shape3D(qa, ap);
	}

	/**
	 * Shows the volume display, drawn with the grey window and a low opacity.
	 */
	private void show_cube() {
		BranchGroup bg = null;
		if (loaded() && Settings.get_bool_option(this, OPT_RENDER_BG)) {
			ImageStack is = MasterControl.get_is();
			// Stride between the voxel layers drawn: a longest axis of 300 gives 300 / 64 = 4, so
			// every 4th layer is drawn; below 128 the division gives 0 or 1 and the stride is 1.
			int steps = Math.max(1, Math.max(is.get_dim_x(), Math.max(is.get_dim_y(), is.get_dim_z())) / CUBE_PLANES);
			// Texture sizes per axis follow the same pairs as make_plane: x by y, y by z, x by z.
			int[] tex_w = { pow2(is.get_dim_x()), pow2(is.get_dim_y()), pow2(is.get_dim_x()) };
			int[] tex_h = { pow2(is.get_dim_y()), pow2(is.get_dim_z()), pow2(is.get_dim_z()) };
			VoxelColorTable colors = new VoxelColorTable(is.get_voxel_value_range());
			int[] window = _bgir.get_voxel_color_table()._colors;
			// Keeps the RGB of the grey window but cuts alpha to its top 5 bits, which is alpha /
			// 8: 0xFF becomes 0x1F. The loop stops at the shorter table.
			for (int i = 0; i < window.length && i < colors._colors.length; i++)
				colors._colors[i] = (window[i] >>> 27) << 24 | window[i] & 0xFFFFFF;
			Tex2Cube cube = new Tex2Cube(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f),
					new ColoringAttributes(1f, 1f, 1f, ColoringAttributes.NICEST));
			cube.set_size(steps, tex_w, tex_h);
			for (int axis = 0; axis < 3; axis++)
				for (int i = 0; i < cube._bg_imgs[axis].length; i++)
					_bgir.render_scaled_alpha_bg_image(cube._bg_imgs[axis][i], axis, i * steps, null, colors);
			bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			cube.attach(bg);
		}
		_cube = swap(_cube, bg);
	}

	public String get_name() {
		return "Tex2Renderer3d";
	}

	/**
	 * Each option rebuilds only the branch it controls.
	 */
	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == OPT_RENDER_PLANE || opt_name == OPT_RENDER_ORTHO)
			show_planes();
		else if (opt_name == OPT_RENDER_BG)
			show_cube();
	}
}
