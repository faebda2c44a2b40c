/*
 * Builds a marching-cubes surface of an L of three voxels, one of them on the volume's border,
 * checks that the mesh is closed and has one normal per vertex, and checks that the .surf export
 * has the expected header and one line per triangle.
 */
package renderer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;

import main.Segment;

import misc.GeometryTools;

import org.junit.Assert;
import org.junit.Test;

public class MC3dRenderThreadTest {

	@Test
	public void surface_is_closed_and_exported() throws Exception {
		// an L of three voxels, one of them on the border of the volume
		Segment seg = new Segment("L", 4, 4, 4);
		seg.get_bc().setXYZ(0, 1, 1, true);
		seg.get_bc().setXYZ(1, 1, 1, true);
		seg.get_bc().setXYZ(1, 2, 1, true);
		// new_data is called after the voxels are set and before compute.
		seg.new_data(true);
		IndexedTriangleArray ita = MC3dRenderThread.compute(seg.get_bc());

		// every edge belongs to exactly two triangles
		HashMap<String, Integer> edges = new HashMap<String, Integer>();
		for (int i = 0; i < ita.getIndexCount(); i += 3)
			for (int j = 0; j < 3; j++) {
				int a = ita.getCoordinateIndex(i + j), b = ita.getCoordinateIndex(i + (j + 1) % 3);
				// each corner is shaded with its own vertex's normal
				Assert.assertEquals(a, ita.getNormalIndex(i + j));
				// Each edge key puts the smaller index first, so both directions of an edge are
				// counted together.
				edges.merge(Math.min(a, b) + "-" + Math.max(a, b), 1, Integer::sum);
			}
		for (int n : edges.values())
			Assert.assertEquals(2, n);

		File f = new File(Files.createTempDirectory("surf").toFile(), "L.surf");
		GeometryTools.export_mc_surface(seg, f.getPath(), new Shape3D(ita), null, null, true);
		List<String> lines = Files.readAllLines(f.toPath());
		Assert.assertEquals("<TYPE> TriaSurf", lines.get(0));
		Assert.assertEquals("<IDENTIFIER> L", lines.get(1));
		// Triangles are counted as the lines that start with "(" and hold no ".", which sets them
		// apart from lines with fractional numbers.
		long triangles = lines.stream().filter(l -> l.startsWith("(") && !l.contains(".")).count();
		Assert.assertEquals(ita.getIndexCount() / 3, triangles);
	}
}
