/*
 * Checks misc.Interpolation against hand-worked values for linear interpolation in double and
 * integer form and for trilinear interpolation over eight corner values.
 */
package tests;

import misc.Interpolation;

import org.junit.Assert;
import org.junit.Test;

public class InterpolationTest {
	private static float epsilon = 1e-5f;


	@Test
	public void linear() {

		double x0 = 0;
		double x1 = 2;
		double x = 1;
		
		double f0 = 4;
		double f1 = 6;
		
		double result = 5;
		
		// Arguments are x, x0, x1, f0, f1: x = 1 is halfway from 0 to 2, so the result is halfway
		// from 4 to 6.
		Assert.assertEquals("linear interpolation", 5.0, Interpolation.linear(1,0,2,4,6), InterpolationTest.epsilon);

	}

	@Test
	public void linear_int() {

		int x0 = 0;
		int x1 = 2;
		int x = 1;
		
		int f0 = 4;
		int f1 = 6;
		
		int result = 5;

		Assert.assertEquals("linear interpolation (int)", 5, Interpolation.linear_int(1,0,2,4,6));

		// The exact result, 1/100 of the way from 0 to 1, is 0.01, which the integer version must
		// return as 0.
		Assert.assertEquals("linear interpolation (int)", 0, Interpolation.linear_int(1,0,100,0,1));

		Assert.assertEquals("linear interpolation (int)", 5, Interpolation.linear_int(5,0,255,0,255));

	}

	
	@Test
	public void tri_test() {
		
		// 3.299999952316284 is the float 3.3 widened to double; with x = 1 and y = z = 0 only the
		// second corner value counts.
		Assert.assertEquals(3.299999952316284, Interpolation.trilinear(1,0,0, 0,3.3f,0, 0,0, 0,0,0), epsilon);		
		Assert.assertEquals(3.299999952316284, Interpolation.trilinear(0,1,0, 0,0,3.3f, 0,0, 0,0,0), epsilon);		
		Assert.assertEquals(3.299999952316284, Interpolation.trilinear(0,0,1, 0,0,0, 0,3.3f, 0,0,0), epsilon);
		
		// These corners fit 0.1 + 0.1x + 0.2y + 0.4z, so at (0.1, 0.2, 0.3) the result is 0.1 +
		// 0.01 + 0.04 + 0.12 = 0.27.
		Assert.assertEquals(0.27000001072883606, Interpolation.trilinear(0.1f,0.2f,0.3f, 0.1f,0.2f,0.3f, 0.4f,0.5f,0.6f,0.7f,0.8f), epsilon);		
	}
}
