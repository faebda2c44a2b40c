/*
 * Builds three stacks of textured rectangles that slice the voxel volume, one stack per axis, and
 * hangs them under a single detachable BranchGroup. set_size reads the volume size, creates an
 * ARGB image, texture, appearance and quad for each slice, and stores them in parallel arrays
 * indexed by axis and slice. attach needs set_size to have run first, since it adds the group
 * built there. detach removes that group and clears the arrays, so set_size must run again before
 * the next attach.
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

import main.MasterControl;

import misc.grid.RegularGrid3i;

public final class Tex2Cube {

	/**
	 * Indexed [axis][slice]: axis 0 slices lie across z, axis 1 across x and axis 2 across y, and
	 * the same index in the three arrays refers to one slice.
	 */
	public Shape3D[][] _bg_shps;
	public BufferedImage[][] _bg_imgs;
	public Texture2D[][] _bg_texs;
	public TransparencyAttributes _bg_trans_att;
	public ColoringAttributes _bg_col_att;
	public BranchGroup _plane_group;
	public boolean _show_border;
	/**
	 * True only while set_size is running.
	 */
	public boolean _init_in_progress;

	/**
	 * Constructor for a Tex2Cube
	 * 
	 * @param trans_att
	 *            Transparency attributes for the planes
	 * @param bg_col_att
	 *            Coloring attributes for the planes
	 */
	public Tex2Cube(TransparencyAttributes trans_att, ColoringAttributes bg_col_att) {
		_bg_trans_att = trans_att;
		_bg_col_att = bg_col_att;
		_init_in_progress = false;
	}

	/**
	 * _plane_group is null until set_size has run.
	 */
	public final void attach(BranchGroup bg) {
		bg.addChild(_plane_group);
	}

	public final void detach(BranchGroup bg) {
		// The null check lets detach run before set_size or twice in a row.
		if (_plane_group != null) {
			bg.removeChild(_plane_group);
		}
		_bg_shps = null;
		_bg_imgs = null;
		_bg_texs = null;
		_plane_group = null;
	}

	public final void set_size(int tex_steps, int[] tex_w, int[] tex_h) {
		_init_in_progress = true;

		_bg_shps = new Shape3D[3][];
		_bg_imgs = new BufferedImage[3][];
		_bg_texs = new Texture2D[3][];

		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		int xmax = vc.get_dim_x(); // extend in x-direction
		int ymax = vc.get_dim_y(); // extend in y-direction
		int zmax = vc.get_dim_z();

		// Slice count per axis is the extent divided by the step, rounded down: zmax 256 with
		// tex_steps 4 gives 64 slices at z 0, 4, ..., 252, while zmax 10 gives 2 slices at z 0 and
		// 4. A tex_steps of 0 throws ArithmeticException.
		int[] dim = { zmax / tex_steps, xmax / tex_steps, ymax / tex_steps };

		for (int i = 0; i < 3; i++) {
			_bg_shps[i] = new Shape3D[dim[i]];
			_bg_imgs[i] = new BufferedImage[dim[i]];
			_bg_texs[i] = new Texture2D[dim[i]];
		}

		PolygonAttributes pol_att = new PolygonAttributes();
		pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);
		TextureAttributes tex_att = new TextureAttributes();
		// MODULATE multiplies each texel by the colour from the coloring attributes.
		tex_att.setTextureMode(TextureAttributes.MODULATE);

		_plane_group = new BranchGroup();
		_plane_group.setCapability(BranchGroup.ALLOW_DETACH);

		Appearance border_ap = new Appearance();
		PolygonAttributes poly_att = new PolygonAttributes();
		poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		border_ap.setPolygonAttributes(poly_att);

		for (int axis = 0; axis < 3; axis++) {
			for (int i = 0; i < _bg_shps[axis].length; i++) {
				// Image

				_bg_imgs[axis][i] = new BufferedImage(tex_w[axis], tex_h[axis], BufferedImage.TYPE_INT_ARGB);

				// The image is passed by reference with yUp set, so the texture reads the
				// BufferedImage stored in _bg_imgs.
				ImageComponent2D image_comp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, _bg_imgs[axis][i], true, true);

				image_comp.setCapability(ImageComponent.ALLOW_IMAGE_READ);
				image_comp.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);

				// Background Texture

				_bg_texs[axis][i] = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, tex_w[axis], tex_h[axis]);

				// A fully transparent boundary colour means samples outside the texture add no
				// colour.
				_bg_texs[axis][i].setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);
				_bg_texs[axis][i].setCapability(Texture2D.ALLOW_IMAGE_WRITE);
				_bg_texs[axis][i].setImage(0, image_comp);

				// Appearance and Shape3D

				Appearance ap = new Appearance();
				ap.setTexture(_bg_texs[axis][i]);
				ap.setTextureAttributes(tex_att);
				ap.setPolygonAttributes(pol_att);
				ap.setTransparencyAttributes(_bg_trans_att);
				ap.setColoringAttributes(_bg_col_att);

				Point3f corner_a, corner_b, corner_c, corner_d;

				// Each slice spans the full cross-section of the volume at offset i times
				// tex_steps along its axis.
				if (axis == 0) {
					corner_a = new Point3f(0.0f, 0.0f, i * tex_steps);
					corner_b = new Point3f(0.0f, ymax, i * tex_steps);
					corner_c = new Point3f(xmax, ymax, i * tex_steps);
					corner_d = new Point3f(xmax, 0.0f, i * tex_steps);
				} else if (axis == 1) {
					corner_a = new Point3f(i * tex_steps, 0.0f, 0.0f);
					corner_b = new Point3f(i * tex_steps, 0.0f, zmax);
					corner_c = new Point3f(i * tex_steps, ymax, zmax);
					corner_d = new Point3f(i * tex_steps, ymax, 0.0f);
				} else {
					corner_a = new Point3f(0.0f, i * tex_steps, 0.0f);
					corner_b = new Point3f(0.0f, i * tex_steps, zmax);
					corner_c = new Point3f(xmax, i * tex_steps, zmax);
					corner_d = new Point3f(xmax, i * tex_steps, 0.0f);
				}

				QuadArray qa_plane = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
				qa_plane.setCoordinate(0, corner_a);
				qa_plane.setCoordinate(1, corner_b);
				qa_plane.setCoordinate(2, corner_c);
				qa_plane.setCoordinate(3, corner_d);

				// Corner b maps to t = 1, so the image height follows the second corner's
				// direction: y for axis 0 and z for axes 1 and 2.
				qa_plane.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
				qa_plane.setTextureCoordinate(0, 1, new TexCoord2f(0.0f, 1.0f));
				qa_plane.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
				qa_plane.setTextureCoordinate(0, 3, new TexCoord2f(1.0f, 0.0f));

				_bg_shps[axis][i] = new Shape3D(qa_plane, ap);

				// _show_border is read only here, so it must be set before set_size, and only z
				// slices get an outline that reuses the slice's geometry.
				if(_show_border && axis == 0) {
					Shape3D border_shp = new Shape3D(qa_plane, border_ap);
					_plane_group.addChild(border_shp);
				}
				_plane_group.addChild(_bg_shps[axis][i]);
			}
		}

		_init_in_progress = false;
	}
}
