package renderer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Segment;

import misc.grid.BitCube;

import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Computes the surface of a segment into a Shape3D, by marching tetrahedra over the voxel
 * centres: each cell of 2x2x2 voxels is split into six tetrahedra along its diagonal, and where
 * a tetrahedron has voxels in and out of the segment, triangles cut its edges in the middle.
 * Voxels outside the volume count as out, so the surface is closed. Vertices are shared between
 * triangles; the normals point outwards.
 */
public class MC3dRenderThread extends RenderThread {

	// corners of a cell, bit 0 = x, bit 1 = y, bit 2 = z
	private static final int[][] TETRAS = {
		{ 0, 1, 3, 7 }, { 0, 1, 5, 7 }, { 0, 2, 3, 7 }, { 0, 2, 6, 7 }, { 0, 4, 5, 7 }, { 0, 4, 6, 7 } };

	private final Segment _seg;
	private final Shape3D _shp_mc;

	public MC3dRenderThread(SettingsOwner parent, Segment seg, Shape3D shp_mc) {
		super(parent, false);
		_seg = seg;
		_shp_mc = shp_mc;
	}

	@Override
	public void my_run() {
		do {
			_restart = false;
			_shp_mc.setGeometry(compute(_seg.get_bc()));
		} while (_restart);
	}

	private static boolean in(BitCube bc, int x, int y, int z) {
		return x >= 0 && y >= 0 && z >= 0 && x < bc.get_dim_x() && y < bc.get_dim_y() && z < bc.get_dim_z()
			&& bc.getXYZ(x, y, z);
	}

	/**
	 * The surface as indexed triangles, or null for an empty segment.
	 */
	static IndexedTriangleArray compute(BitCube bc) {
		if (bc._bb_min[0] > bc._bb_max[0])
			return null;
		ArrayList<Point3f> verts = new ArrayList<Point3f>();
		ArrayList<Integer> trias = new ArrayList<Integer>();
		// vertex per cut edge: key of the edge's two voxels
		HashMap<Long, Integer> edge_verts = new HashMap<Long, Integer>();
		int[][] c = new int[8][3];
		boolean[] inside = new boolean[8];
		for (int z = bc._bb_min[2] - 1; z <= bc._bb_max[2]; z++)
			for (int y = bc._bb_min[1] - 1; y <= bc._bb_max[1]; y++)
				for (int x = bc._bb_min[0] - 1; x <= bc._bb_max[0]; x++) {
					int n = 0;
					for (int i = 0; i < 8; i++) {
						c[i][0] = x + (i & 1);
						c[i][1] = y + (i >> 1 & 1);
						c[i][2] = z + (i >> 2);
						if (inside[i] = in(bc, c[i][0], c[i][1], c[i][2]))
							n++;
					}
					if (n == 0 || n == 8)
						continue;
					for (int[] t : TETRAS)
						tetra(t, c, inside, verts, trias, edge_verts);
				}
		IndexedTriangleArray ita = new IndexedTriangleArray(verts.size(),
				GeometryArray.COORDINATES | GeometryArray.NORMALS, trias.size());
		ita.setCapability(GeometryArray.ALLOW_COUNT_READ);
		ita.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		ita.setCapability(GeometryArray.ALLOW_NORMAL_READ);
		ita.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);
		Vector3f[] normals = new Vector3f[verts.size()];
		for (int i = 0; i < normals.length; i++)
			normals[i] = new Vector3f();
		Vector3f e1 = new Vector3f(), e2 = new Vector3f(), fn = new Vector3f();
		for (int i = 0; i < trias.size(); i += 3) {
			Point3f a = verts.get(trias.get(i)), b = verts.get(trias.get(i + 1)), d = verts.get(trias.get(i + 2));
			e1.sub(b, a);
			e2.sub(d, a);
			fn.cross(e1, e2);
			for (int j = 0; j < 3; j++)
				normals[trias.get(i + j)].add(fn);
		}
		for (int i = 0; i < normals.length; i++) {
			if (normals[i].lengthSquared() > 0)
				normals[i].normalize();
			ita.setCoordinate(i, verts.get(i));
			ita.setNormal(i, normals[i]);
		}
		for (int i = 0; i < trias.size(); i++) {
			ita.setCoordinateIndex(i, trias.get(i));
			ita.setNormalIndex(i, trias.get(i));
		}
		return ita;
	}

	private static void tetra(int[] t, int[][] c, boolean[] inside, ArrayList<Point3f> verts,
			ArrayList<Integer> trias, HashMap<Long, Integer> edge_verts) {
		ArrayList<Integer> in = new ArrayList<Integer>(), out = new ArrayList<Integer>();
		for (int i : t)
			(inside[i] ? in : out).add(i);
		if (in.isEmpty() || out.isEmpty())
			return;
		// the cut edges, ordered so that consecutive ones span the cut polygon
		int[] v;
		if (in.size() == 1 || out.size() == 1) {
			ArrayList<Integer> one = in.size() == 1 ? in : out, three = in.size() == 1 ? out : in;
			v = new int[] { vertex(c, one.get(0), three.get(0), verts, edge_verts),
				vertex(c, one.get(0), three.get(1), verts, edge_verts),
				vertex(c, one.get(0), three.get(2), verts, edge_verts) };
		} else
			v = new int[] { vertex(c, in.get(0), out.get(0), verts, edge_verts),
				vertex(c, in.get(0), out.get(1), verts, edge_verts),
				vertex(c, in.get(1), out.get(1), verts, edge_verts),
				vertex(c, in.get(1), out.get(0), verts, edge_verts) };
		// the centre of the inside corners decides which side is out
		Point3f centre = new Point3f();
		for (int i : in)
			centre.add(new Point3f(c[i][0], c[i][1], c[i][2]));
		centre.scale(1f / in.size());
		for (int k = 1; k + 1 < v.length; k++)
			triangle(v[0], v[k], v[k + 1], centre, verts, trias);
	}

	private static void triangle(int a, int b, int d, Point3f inside_centre, ArrayList<Point3f> verts,
			ArrayList<Integer> trias) {
		Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f(), out = new Vector3f();
		e1.sub(verts.get(b), verts.get(a));
		e2.sub(verts.get(d), verts.get(a));
		n.cross(e1, e2);
		out.sub(verts.get(a), inside_centre);
		trias.add(a);
		if (n.dot(out) >= 0) {
			trias.add(b);
			trias.add(d);
		} else {
			trias.add(d);
			trias.add(b);
		}
	}

	private static int vertex(int[][] c, int i, int j, ArrayList<Point3f> verts, HashMap<Long, Integer> edge_verts) {
		// the corners of a tetrahedron's edge differ by 0 or 1 on each axis
		int lo = c[i][0] + c[i][1] + c[i][2] < c[j][0] + c[j][1] + c[j][2] ? i : j, hi = lo == i ? j : i;
		Long key = key(c[lo]) * 8 + (c[hi][0] - c[lo][0]) + 2 * (c[hi][1] - c[lo][1]) + 4 * (c[hi][2] - c[lo][2]);
		Integer v = edge_verts.get(key);
		if (v == null) {
			v = verts.size();
			verts.add(new Point3f((c[i][0] + c[j][0]) / 2f, (c[i][1] + c[j][1]) / 2f, (c[i][2] + c[j][2]) / 2f));
			edge_verts.put(key, v);
		}
		return v;
	}

	// a voxel position (from -1 up) as one number
	private static long key(int[] p) {
		return ((long) (p[2] + 1) * 2048 + (p[1] + 1)) * 2048 + (p[0] + 1);
	}
}
