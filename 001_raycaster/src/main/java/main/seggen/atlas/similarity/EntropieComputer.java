package main.seggen.atlas.similarity;

import java.util.Hashtable;

/**
 * Joint histogram of atlas and image voxel values: the number of voxel pairs for each pair of
 * values. A pair is kept under the key (atlas value << 16) | image value.
 */
public class EntropieComputer {

	private final Hashtable<Integer, Integer> _data = new Hashtable<Integer, Integer>();

	public EntropieComputer() {
	}

	/**
	 * The live table: key of a value pair -> number of voxel pairs.
	 */
	public Hashtable<Integer, Integer> get_data() {
		return _data;
	}

	/**
	 * p[0] = the atlas value, p[1] = the image value of a key.
	 */
	public static void invert_hash(int hash, int[] p) {
		p[0] = hash >>> 16;
		p[1] = hash & 0xFFFF;
	}
}
