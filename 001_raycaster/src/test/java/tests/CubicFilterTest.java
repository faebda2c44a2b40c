/*
 * Checks CubicFilter.h against fixed values for three pairs of leading constructor arguments. The
 * expected numbers fit six times the Mitchell–Netravali cubic with those arguments as B and C; the
 * kernel is 0 from 2 on.
 */
package tests;

import junit.framework.Assert;

import org.junit.Test;

import raycaster.filter.CubicFilter;

public class CubicFilterTest {
	final static float _epsilon = 1e-5f;

	@Test
	public void test_filter_coefficients() {
		int dx = 10;
		int img = 100;
		int max_voxel = 100;
		CubicFilter f = new CubicFilter(0,0, dx,img,img);
		Assert.assertEquals(6.0f, f.h(0.0f), _epsilon);
		Assert.assertEquals(3.0f, f.h(0.5f), _epsilon);
		Assert.assertEquals(0.0f, f.h(1.0f), _epsilon);
		Assert.assertEquals(0.0f, f.h(1.0f), _epsilon);
		Assert.assertEquals(0.0f, f.h(1.5f), _epsilon);
		Assert.assertEquals(0.0f, f.h(2.0f), _epsilon);

		f = new CubicFilter(0.4f, 0.3f, dx,img,img);
		// For example h(0) = 6 − 2·0.4 = 5.2 with B = 0.4.
		Assert.assertEquals(5.2f, f.h(0.0f), _epsilon);
		Assert.assertEquals(3.175f, f.h(0.5f), _epsilon);
		Assert.assertEquals(0.4f, f.h(1.0f), _epsilon);
		Assert.assertEquals(0.4f, f.h(1.0f), _epsilon);
		Assert.assertEquals(-0.175f, f.h(1.5f), _epsilon);
		Assert.assertEquals(0.0f, f.h(2.0f), _epsilon);

		f = new CubicFilter(1, 1, dx,img,img);
		Assert.assertEquals(1.0f, f.h(1.0f), _epsilon);
		Assert.assertEquals(1.0f, f.h(1.0f), _epsilon);
	}
}
