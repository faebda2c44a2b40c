/*
 * Utility routines for triangle meshes held either as Java 3D geometry or as plain vertex and
 * index lists. export_mc_surface writes a shape's IndexedTriangleArray to a text file as a
 * TriaSurf block with a material colour, a vertex list, optional normals and triangle index
 * triples. check_tria_geometry counts how many triangles use each undirected edge and prints every
 * edge not shared by exactly two, which is what a closed surface needs.
 */
package misc;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import main.Segment;

public class GeometryTools {
	public final static void export_mc_surface(Segment seg, String file_name, Shape3D mc,
			Shape3D mc_closing, Transform3D trans, boolean export_normals) {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file_name))) {
			Point3f p3f = new Point3f();
			Vector3f v3f = new Vector3f();

			// material
			Color color = new Color(seg.get_color());
			// Color(int) takes the packed RGB value, and each channel is mapped to 0..1, so 255
			// becomes 1.0 and 51 becomes 0.2.
			double r = ((double) color.getRed()) / 255.0;
			double g = ((double) color.getGreen()) / 255.0;
			double b = ((double) color.getBlue()) / 255.0;
			
			out.write("<TYPE> TriaSurf\n");
			out.write("<IDENTIFIER> "+seg.get_name()+"\n");
			out.write("<BEGIN>\n");
			out.write("Material: RGB: ("+ r + ", "+g+", "+b+")\n");

			// vertices
			IndexedTriangleArray ita = (IndexedTriangleArray) mc.getGeometry();

			// trans is multiplied in place by a uniform scale of 100. Vertices are therefore
			// scaled by 100 before trans applies, and the caller's transform keeps that change
			// after the call.
			if(trans != null) {
				Transform3D lin_scale = new Transform3D();
				lin_scale.setScale(100);
				trans.mul(lin_scale);
			}
			
			out.write("Vertices: {\n");
			int i = 0;
			// The last vertex is written separately so that only the entries before it get a
			// trailing ';' separator; an empty array gives just the braces.
			if (ita.getVertexCount() > 0) {
				for (i = 0; i < ita.getVertexCount() - 1; i++) {
					ita.getCoordinate(i, p3f);
					if(trans != null) trans.transform(p3f);
					out.write(p3f + " ; \n");
				}
				ita.getCoordinate(i, p3f);
				if(trans != null) trans.transform(p3f);
				out.write(p3f + "\n");
			}
			out.write("}\n");

			// normals
			if(export_normals) {
				out.write("Normals: {\n");
				if (ita.getVertexCount() > 0) {
					// Normals follow the same indexing and separator pattern as the vertices.
					for (i = 0; i < ita.getVertexCount() - 1; i++) {
						ita.getNormal(i, v3f);
						out.write(v3f + "; \n");
					}
					ita.getNormal(i, v3f);
					out.write(v3f + "\n");
				}
				out.write("}\n");
			} else {
				out.write("Normals: auto\n");
			}

			
			// triangles
			out.write("Triangles: {\n");
			if (ita.getIndexCount() > 0) {
				// The loop stops before the final triple, which is written below without ';'. With
				// 6 indices, the loop writes indices 0-2 and leaves i at 3 for the last triangle;
				// the index count is taken to be a multiple of 3.
				for (i=0; i < ita.getIndexCount()-3; i+=3) {
					out.write("("+ita.getCoordinateIndex(i+0)+", ");
					out.write(ita.getCoordinateIndex(i+1)+", ");
					out.write(ita.getCoordinateIndex(i+2)+") ;\n");
				}
				out.write("("+ita.getCoordinateIndex(i+0)+", ");
				out.write(ita.getCoordinateIndex(i+1)+", ");
				out.write(ita.getCoordinateIndex(i+2)+")\n");
			}
			out.write("}\n");
					
			// ending
			out.write("<END>\n");
		} catch (IOException ex) {
			// Errors are only printed, and the file may be left partly written.
			System.err.println("Unhandeld excepction in GeometryTools::export_mc_surface: " + ex);
		}		
	}

	/**
	 * Expects m_trias to hold three vertex indices per triangle; a size that is not a multiple of
	 * 3 makes the get calls run past the end.
	 */
	public final static void check_tria_geometry(Vector<Point3f> m_verts,
			Vector<Integer> m_trias) {
		class Edge {
			int _a, _b;
			
			public Edge(int a, int b) {
				_a = a;
				_b = b;
			}

			@Override
			public int hashCode() {
				// Ordering the pair first makes (3,5) and (5,3) hash alike: 17·59+5 = 1008, then
				// 1008·59+3 = 59475.
				int hc = 17;
				int hash_multiplier = 59;
				
				int a, b;
				if(_a > _b) { a = _a; b = _b; }
				else        { a = _b; b = _a; }
				
				hc = hc * hash_multiplier + a;
				hc = hc * hash_multiplier + b;
				return hc;
		    }

			@Override
			public boolean equals(Object other) {
				// Matches either orientation, consistent with hashCode, so neighbouring triangles
				// with opposite winding share one key for their common edge.
				Edge edge = (Edge) other;
				if((_a == edge._a && _b == edge._b) ||
				   (_a == edge._b && _b == edge._a ))
					return true;
				return false;
			}
		}
		
		// counts how many triangles share each (undirected) edge
		HashMap<Edge,Integer> edge_parents = new HashMap<Edge,Integer>();
		
		for(int i=0; i < m_trias.size(); i+=3) {
			int vertex_a = m_trias.get(i+0);
			int vertex_b = m_trias.get(i+1);
			int vertex_c = m_trias.get(i+2);
						
			Edge ab = new Edge(vertex_a, vertex_b);
			if(edge_parents.containsKey(ab))
				edge_parents.put(ab, edge_parents.get(ab)+1);
			else
				edge_parents.put(ab, 1);
			
			Edge bc = new Edge(vertex_b, vertex_c);
			if(edge_parents.containsKey(bc))
				edge_parents.put(bc, edge_parents.get(bc)+1);
			else
				edge_parents.put(bc, 1);
			
			Edge ca = new Edge(vertex_c, vertex_a);
			if(edge_parents.containsKey(ca))
				edge_parents.put(ca, edge_parents.get(ca)+1);
			else
				edge_parents.put(ca, 1);
		}

		Set<Edge> edge_set = edge_parents.keySet();
		Iterator<Edge> ei = edge_set.iterator();
		int wrong_edge_parent_number = 0;
		while(ei.hasNext()) {
			Edge e = ei.next();
			int parent_number = edge_parents.get(e);
			// Any count other than 2 is reported, which includes edges used by three or more
			// triangles as well as border edges with one.
			if(parent_number != 2) {
				System.out.println("Error: " + e + " has only " + parent_number + " parents.");
				wrong_edge_parent_number++;
			}
		}
		
		System.out.println(wrong_edge_parent_number + " edge errors found in " + m_trias.size() + " trias.");
	}
}
