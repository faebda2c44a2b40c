/*
 * Checks that BitCube's bounding box follows mirroring on each axis and reaches the last column,
 * and that shrink erodes a block lying on the last z slice.
 */
package misc.grid;

import org.junit.Assert;
import org.junit.Test;

public class BitCubeBoxTest {

	@Test
	public void box_follows_mirror_and_reaches_the_last_column() {
		BitCube bc = new BitCube(10, 6, 4);
		bc.setXYZ(2, 1, 0, true);
		bc.setXYZ(5, 3, 2, true);
		bc.calc_bb();
		bc.mirror(BitCube.MIRROR_X);
		Assert.assertTrue(bc.getXYZ(7, 1, 0));
		// Mirroring x in a width of 10 maps x to 9 - x: 2 becomes 7 and 5 becomes 4.
		Assert.assertArrayEquals(new int[] { 4, 1, 0 }, bc._bb_min);
		Assert.assertArrayEquals(new int[] { 7, 3, 2 }, bc._bb_max);
		bc.mirror(BitCube.MIRROR_Y);
		bc.mirror(BitCube.MIRROR_Z);
		// Height 6 and depth 4 turn the minimum y 1 and z 0 into the maximum y 4 and z 3.
		Assert.assertArrayEquals(new int[] { 7, 4, 3 }, bc._bb_max);

		bc.setXYZ(9, 0, 0, true);
		bc.calc_bb();
		Assert.assertEquals(9, bc._bb_max[0]);
	}

	@Test
	public void shrink_erodes_the_last_slice() {
		BitCube bc = new BitCube(8, 8, 4);
		for (int z = 2; z < 4; z++)
			for (int y = 2; y < 6; y++)
				for (int x = 2; x < 6; x++)
					bc.setXYZ(x, y, z, true);
		bc.calc_bb();
		bc.shrink();
		// the border of the last slice goes, its inside has no unset neighbour in the cube
		Assert.assertFalse(bc.getXYZ(2, 3, 3));
		// Of the 32 voxels, only the 2 x 2 inside of slice z = 3 stays; slice z = 2 touches the
		// empty slice z = 1.
		Assert.assertEquals(4, bc.count_voxels());
	}
}
