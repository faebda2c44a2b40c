/*
 * Renders the loaded volume with two 3D textures, colour with reduced alpha and gradient normals,
 * sampled by a shader over a fixed stack of quads filling a cube whose side is the volume's
 * diagonal. show builds all of it when OPT_RENDER_BG is switched on and removes it otherwise.
 * update_rotation runs at the end of show and on each rotation message from the viewport's
 * transform notifier. It writes a texture transform, so the volume turns while the quads stay put,
 * and passes the rotation to the shader. Both methods share _volume, _tex_att and
 * _normal_transform and are synchronized on the renderer.
 */
package renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeObject;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.view3d.Viewport3d;

import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;
import settings.SettingsOwner;

/**
 * The volume as a 3D texture, drawn on a stack of slices facing the viewer with a GLSL shader
 * (FragmentShader.PHONG_SHADING). The slices do not rotate; their texture coordinates follow
 * the rotation of the scene. Colours and opacity come from the grey window of the 2D view.
 */
public class Tex3Renderer3d extends Renderer3d implements SettingsOwner, YObserver {

	/**
	 * Compared with == in settings_changed, so this registered reference must be kept.
	 */
	public static final String OPT_RENDER_BG = Settings.register_bool_opt(Tex3Renderer3d.class, "render volume",
			"Shows the volume as a 3D texture (needs GLSL)", false);

	// largest texture side, number of slices
	private static final int MAX_TEX = 128;
	/**
	 * Number of quads stacked through the cube.
	 */
	private static final int SLICES = 128;

	/**
	 * Its transform is read as the scene rotation that the texture coordinates must follow.
	 */
	private final TransformGroup _tg_mouse_rotate;
	private BranchGroup _volume = null;
	/**
	 * One per texture unit (volume, normals), both given the same transform.
	 */
	private final TextureAttributes[] _tex_att = new TextureAttributes[2];
	/**
	 * Shader uniform for the rotation, created in show; it is null until show first builds the
	 * volume.
	 */
	private ShaderAttributeValue _normal_transform;
	// physical extent of the volume and the length of its diagonal
	private final double[] _extent = new double[3];
	/**
	 * A box rotated about its centre stays within a sphere of this diameter, so a cube of this
	 * side holds the volume at any rotation.
	 */
	private double _diag;

	/**
	 * Nothing is built here; the volume appears only when the option changes and show runs.
	 */
	public Tex3Renderer3d(Viewport3d v3d, int scene_id, TransformGroup tg_mouse_rotate) {
		super(v3d, scene_id);
		_tg_mouse_rotate = tg_mouse_rotate;
		Settings.register_owner(this);
		((YObservable) v3d._transform_notifier).addObserver(this, "Tex3Renderer3d()");
		v3d.add_renderer(this);
	}

	/**
	 * Capped at 128: 200 gives 128, 50 gives 64.
	 */
	private static int pow2(int n) {
		int p = 1;
		while (p < n && p < MAX_TEX)
			p *= 2;
		return p;
	}

	/**
	 * Makes the texture coordinates follow the current rotation of the scene.
	 */
	public synchronized void update_rotation() {
		// Before show has built anything there are no texture attributes or uniform to write.
		if (_volume == null)
			return;
		Transform3D r = new Transform3D();
		_tg_mouse_rotate.getTransform(r);
		Matrix3d rot = new Matrix3d();
		r.get(rot);
		// slice point p -> texture coordinate (R^-1 (p - c) + extent / 2) / extent
		Transform3D t = new Transform3D();
		t.setScale(new Vector3d(1 / _extent[0], 1 / _extent[1], 1 / _extent[2]));
		Transform3D step = new Transform3D();
		step.setTranslation(new Vector3d(_extent[0] / 2, _extent[1] / 2, _extent[2] / 2));
		t.mul(step);
		// For a rotation matrix, the transpose is the inverse.
		Matrix3d inv = new Matrix3d(rot);
		inv.transpose();
		step = new Transform3D(inv, new Vector3d(), 1);
		t.mul(step);
		step = new Transform3D();
		step.setTranslation(new Vector3d(-_diag / 2, -_diag / 2, -_diag / 2));
		t.mul(step);
		for (TextureAttributes ta : _tex_att)
			ta.setTextureTransform(t);
		// The normals are stored in volume axes, so the shader gets the rotation to turn them.
		_normal_transform.setValue(new Matrix3f(rot));
	}

	private synchronized void show() {
		// The old branch is detached before the checks, so switching off or having no volume
		// leaves nothing shown.
		if (_volume != null)
			_volume.detach();
		_volume = null;
		ImageStack is = MasterControl.get_is();
		if (!Settings.get_bool_option(this, OPT_RENDER_BG) || is.get_state() != ImageStack.STATE_LOADED)
			return;
		RegularGrid3i vc = is.get_voxel_cube();
		int[] dim = { vc.get_dim_x(), vc.get_dim_y(), vc.get_dim_z() };
		double[] spacing = { is.get_x_spacing(), is.get_y_spacing(), is.get_z_spacing() };
		_diag = 0;
		for (int i = 0; i < 3; i++) {
			// Physical extent is voxels times spacing: 256 voxels at 0.5 gives 128.
			_extent[i] = dim[i] * spacing[i];
			_diag += _extent[i] * _extent[i];
		}
		_diag = Math.sqrt(_diag);
		// Voxels are sampled at the lower nearest index, vz = z * dim / td. With dim 300 and td
		// 128, z = 127 reads layer 297. With dim 100 and a side of 128, some voxels repeat.
		int tw = pow2(dim[0]), th = pow2(dim[1]), td = pow2(dim[2]);
		// Colours come from the 2D view's grey window, so a 2D view must exist here.
		int[] colors = MasterControl.get_v2d().get_bg_image_renderer().get_voxel_color_table()._colors;
		ImageComponent3D ic_vol = new ImageComponent3D(ImageComponent.FORMAT_RGBA, tw, th, td, false, true);
		ImageComponent3D ic_nrm = new ImageComponent3D(ImageComponent.FORMAT_RGBA, tw, th, td, false, true);
		for (int z = 0; z < td; z++) {
			BufferedImage vol = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
			BufferedImage nrm = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
			int vz = z * dim[2] / td;
			for (int y = 0; y < th; y++) {
				int vy = y * dim[1] / th;
				for (int x = 0; x < tw; x++) {
					int vx = x * dim[0] / tw;
					int c = colors[vc.get(vx, vy, vz)];
					// Alpha is cut to its top 6 bits, which is alpha / 4: 0xFF becomes 0x3F.
					vol.setRGB(x, y, (c >>> 26) << 24 | c & 0xFFFFFF);
					// the normal points against the gradient, stored as (n + 1) / 2
					double gx = value(vc, vx - 1, vy, vz, colors) - value(vc, vx + 1, vy, vz, colors);
					double gy = value(vc, vx, vy - 1, vz, colors) - value(vc, vx, vy + 1, vz, colors);
					double gz = value(vc, vx, vy, vz - 1, colors) - value(vc, vx, vy, vz + 1, colors);
					double len = Math.sqrt(gx * gx + gy * gy + gz * gz);
					// A zero gradient stays (0, 0, 0) and is stored as mid grey 127 in each
					// channel.
					if (len > 0) {
						gx /= len;
						gy /= len;
						gz /= len;
					}
					// Maps each component from -1..1 to 0..255 (-1 gives 0, 1 gives 255), with
					// alpha opaque.
					nrm.setRGB(x, y, 0xFF000000 | (int) ((gx + 1) * 127.5) << 16 | (int) ((gy + 1) * 127.5) << 8
							| (int) ((gz + 1) * 127.5));
				}
			}
			ic_vol.set(z, vol);
			ic_nrm.set(z, nrm);
		}
		TextureUnitState[] units = new TextureUnitState[2];
		ImageComponent3D[] images = { ic_vol, ic_nrm };
		for (int i = 0; i < 2; i++) {
			Texture3D tex = new Texture3D(Texture.BASE_LEVEL, Texture.RGBA, tw, th, td);
			tex.setImage(0, images[i]);
			tex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			tex.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			// Quad corners outside the rotated box give coordinates outside 0..1; clamping repeats
			// the edge texels there instead of wrapping the volume around.
			tex.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
			tex.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
			tex.setBoundaryModeR(Texture.CLAMP_TO_EDGE);
			_tex_att[i] = new TextureAttributes();
			_tex_att[i].setTextureMode(TextureAttributes.REPLACE);
			// Needed because update_rotation writes the transform after the branch is live.
			_tex_att[i].setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
			units[i] = new TextureUnitState(tex, _tex_att[i], null);
		}
		ShaderAttributeSet attributes = new ShaderAttributeSet();
		// Sampler uniforms get units 0 and 1, matching the order of the units array.
		attributes.put(new ShaderAttributeValue("volume_texture", Integer.valueOf(0)));
		attributes.put(new ShaderAttributeValue("normal_texture", Integer.valueOf(1)));
		_normal_transform = new ShaderAttributeValue("normal_transform", new Matrix3f());
		// Allows update_rotation to set the value while the branch is live.
		_normal_transform.setCapability(ShaderAttributeObject.ALLOW_VALUE_WRITE);
		attributes.put(_normal_transform);

		ShaderAppearance ap = new ShaderAppearance();
		ap.setShaderProgram(FragmentShader.PHONG_SHADING.get_shader_program());
		ap.setShaderAttributeSet(attributes);
		ap.setTextureUnitState(units);
		ap.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0f));
		RenderingAttributes ra = new RenderingAttributes();
		// Without depth writes, the blended slices in front do not hide those drawn behind them in
		// the depth test.
		ra.setDepthBufferWriteEnable(false);
		ap.setRenderingAttributes(ra);
		ap.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));

		// slices from the back (z = 0) to the front, over the cube the volume turns in
		QuadArray qa = new QuadArray(4 * SLICES, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_3,
				1, new int[] { 0, 0 });
		float d = (float) _diag;
		for (int k = 0; k < SLICES; k++) {
			// Slice k sits at the centre of the k-th of SLICES layers: with diag 256, k = 0 gives
			// z = 1.
			float z = (k + 0.5f) * d / SLICES;
			float[] quad = { 0, 0, z, d, 0, z, d, d, z, 0, d, z };
			qa.setCoordinates(4 * k, quad);
			// The texture coordinates are the vertex positions themselves; the texture transform
			// turns them into volume coordinates.
			qa.setTextureCoordinates(0, 4 * k, quad);
		}
		_volume = new BranchGroup();
		_volume.setCapability(BranchGroup.ALLOW_DETACH);
		_volume.addChild(new Shape3D(qa, ap));
		// Setting the transform before attaching makes the first frame show the current rotation.
		update_rotation();
		get_group().addChild(_volume);
	}

	// grey value of a voxel, 0 outside the volume
	private static int value(RegularGrid3i vc, int x, int y, int z, int[] colors) {
		// Neighbours outside the volume count as 0.
		if (x < 0 || y < 0 || z < 0 || x >= vc.get_dim_x() || y >= vc.get_dim_y() || z >= vc.get_dim_z())
			return 0;
		// The low byte of the window colour serves as the grey value.
		return colors[vc.get(x, y, z)] & 0xFF;
	}

	public void update(YObservable o, Message m) {
		// Other messages of the transform notifier are ignored.
		if (m._type == Viewport3d.M_ROTATION_CHANGED)
			update_rotation();
	}

	public String get_name() {
		return "Tex3Renderer3d";
	}

	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name == OPT_RENDER_BG)
			show();
	}
}
