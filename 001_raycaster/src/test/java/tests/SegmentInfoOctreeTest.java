/*
 * Checks that SegmentInfoOctree reports opacity above zero exactly at the three voxels set in a
 * 65×4×4 segment, and nowhere else, including positions past the volume's upper bounds. The
 * @Before method builds the segment and a settings object that every test then uses. A second test
 * checks that OR-ing 32 successively shifted single bits yields an int with every bit set.
 */
package tests;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3i;

import main.Segment;

import misc.grid.BitCube;

import org.junit.Before;
import org.junit.Test;

import raycaster.SegmentInfoOctree;
import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

public class SegmentInfoOctreeTest {

    private final int dim_x = 65;
    private final int dim_y = 4;
    private final int dim_z = 4;

    /**
     * The three set voxels are the origin corner, the opposite corner (64,3,3) and a point halfway
     * along x.
     */
    private final Point3i vp1 = new Point3i(0, 0, 0);
    private final Point3i vp2 = new Point3i(32, 2, 2);
    private final Point3i vp3 = new Point3i(64, 3, 3);

    private Segment s0;
    private SegmentSettings segment_settings;

    @Before
    public void init_segments() {
        s0 = new Segment("s0", 65, 4, 4);
        BitCube cube = s0.get_bc();
        cube.setXYZ(vp1.x, vp1.y, vp1.z, true);
        cube.setXYZ(vp2.x, vp2.y, vp2.z, true);
        cube.setXYZ(vp3.x, vp3.y, vp3.z, true);

        final TransferFunctionSetting tf = new TransferFunctionSetting();
        // The only control point pairs intensity 0 with opacity 1.0. The assertions below still
        // expect positive opacity only at the three set voxels.
        final ControlPoint cp = new ControlPoint(0, 1.0f);
        tf.add_control_point(cp);

        segment_settings = new SegmentSettings();
        segment_settings.add_segment(s0, tf);
        segment_settings.add_segment(s0, tf);
    }

    @Test
    public void test_opacity_is_greater_than_zero_at() {
        // The dimensions match the segment's 65×4×4, so the loops below query every cell of the
        // volume.
        final SegmentInfoOctree octree = new SegmentInfoOctree(65, 4, 4, 0, segment_settings);

        for (int x = 0; x < 65; ++x) {
            for (int y = 0; y < 4; ++y) {
                for (int z = 0; z < 4; ++z) {
                    final boolean value = octree.opacity_is_greater_than_zero_at(x, y, z, 0);
                    if (value) {
                        System.out.printf("=========================== %d %d %d\n", x, y, z);
                    }
                    // Of the 65*4*4 = 1040 positions, only the three set points may read true;
                    // every other position must read false.
                    if (position_equals_point(x, y, z, vp1) || position_equals_point(x, y, z, vp2) || position_equals_point(x, y, z, vp3)) {
                        assertEquals(true, value);
                    } else {
                        assertEquals(false, value);
                    }
                }
            }
        }
        // Queries an 8×8×8 block starting just past the upper bound on every axis, from (65,4,4)
        // to (72,11,11). Every query must return false rather than throw.
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                for (int z = 0; z < 8; ++z) {
                    final boolean value = octree.opacity_is_greater_than_zero_at(x + 65, y + 4, z + 4, 0);
                    assertEquals(false, value);
                }
            }
        }
    }

    private boolean position_equals_point(final int x, final int y, final int z, final Point3i p) {
        if (x == p.x && y == p.y && z == p.z) {
            return true;
        }
        return false;

    }

    @Test
    public void test_integer_contains_only_ones_in_binary_representation() {
        int ones = 0;
        int i = 0;
        int mask = 1;
        // Each of the 32 passes ORs in the next bit. After 1<<31 the value is -1, so bitCount
        // returns 32. mask shifts to 0 on the last pass but is not read again.
        while (i < 32) {
            ones = ones | mask;
            ++i;
            mask = mask << 1;
        }
        assertEquals(32, Integer.bitCount(ones));
    }

}
