/*
 * Builds a fresh 32x32x64 BitCube before each test with three voxels set, at the origin, the
 * middle and the far corner, then checks that exactly those read true through getXYZ and 1 through
 * linear get.
 */
package misc.grid;

import javax.vecmath.Point3i;

import misc.VecmathUtils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BitCubeTest
{

	private final int _dim_x = 32;
	private final int _dim_y = 32;
	private final int _dim_z = 64;
	private final Point3i vp1 = new Point3i(0, 0, 0);
	private final Point3i vp2 = new Point3i(16, 16, 32);
	private final Point3i vp3 = new Point3i(31, 31, 63);	

	private BitCube _bc;
	
	@Before
    public void setUp()
	{
		_bc = new BitCube(_dim_x, _dim_y, _dim_z);
		this.set_cube_point_visible(_bc, vp1);
		this.set_cube_point_visible(_bc, vp2);
		this.set_cube_point_visible(_bc, vp3);
    }
	
	private void set_cube_point_visible(BitCube c, Point3i p)
	{
		c.setXYZ(p.x, p.y, p.z, true);
	}
	
	@Test
	public void testSetAndGet()
	{
		
		for (int x = 0; x < _dim_x; x++)
		{
			for (int y = 0; y < _dim_y; y++)
			{
				for (int z = 0; z < _dim_z; z++)
				{
					boolean val = _bc.getXYZ(x, y, z);
					// Every voxel other than the three set ones must read false, so a set that
					// spilled into another bit fails here.
					if (VecmathUtils.point_equals_position(vp1, x, y, z) == true
							|| VecmathUtils.point_equals_position(vp2, x, y, z) == true
							|| VecmathUtils.point_equals_position(vp3, x, y, z) == true)
						Assert.assertEquals(Boolean.TRUE, Boolean.valueOf(val));
					else
						Assert.assertEquals(Boolean.FALSE, Boolean.valueOf(val));
				}
			}
		}
	}

	@Test
	public void testIndexGet()
	{
		// The linear index puts x fastest, then y, then z: vp2 gives 32*1024 + 16*32 + 16 = 33296,
		// and vp3 gives 65535, the last voxel.
		int idx_1 = vp1.z * _dim_x * _dim_y + vp1.y * _dim_x + vp1.x;
		int idx_2 = vp2.z * _dim_x * _dim_y + vp2.y * _dim_x + vp2.x;
		int idx_3 = vp3.z * _dim_x * _dim_y + vp3.y * _dim_x + vp3.x;
		for (int i = 0; i < (_dim_x * _dim_y * _dim_z); i++)
		{
			if (i == idx_1 || i == idx_2 || i == idx_3)
				Assert.assertEquals("at index " + i, (long) 1, _bc.get(i));
			else
				Assert.assertEquals("at index " + i, (long) 0, _bc.get(i));
		}
	}

}
