/*
 * Checks Ray: the constructor and set copy the base point and normalise the direction, eval walks
 * along the normalised direction, and transform applies a rigid transform. init builds shared
 * fixtures, with dir = (−6, 2, 3) chosen so that its length is exactly 7.
 */
package tests;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.Ray;

public class RayTest {
	private static float epsilon = 1E-5f;
	private Transform3D transformation;
	private Point3f pos;
	private Vector3f dir;
	private Vector3f dir_norm;
	private Point3f eval_expected;
	private Ray ray;
	

	@Before
	public void init() {
		
		transformation = new Transform3D();
		// Transform3D.set(Vector3d) leaves a translation by (5, −2.5, 0) with no rotation; the
		// rotations multiplied on the right keep the transform rigid, so lengths stay unchanged.
		transformation.set(new Vector3d(5,-2.5,0));
		// each rotation setter replaces the whole matrix, so the rotations are multiplied on
		Transform3D rotation = new Transform3D();
		rotation.rotX(4.5);
		transformation.mul(rotation);
		rotation.rotY(-0.2);
		transformation.mul(rotation);
		
		pos = new Point3f(3,1,3);
		dir = new Vector3f(-6,2,3);
		dir_norm = new Vector3f(dir);
		dir_norm.normalize();
		eval_expected = new Point3f();
		// pos + dir is reached by going 7 units along the normalised direction.
		eval_expected.add(pos, dir);
		ray = new Ray(pos, dir);
	}
	
	@Test
	public void constructor() {
		Ray my_ray = new Ray(pos, dir);
		
		// assertNotSame shows the ray keeps its own copies, so later changes to pos or dir leave
		// it untouched.
		Assert.assertNotSame(pos, my_ray.get_base());
		Assert.assertNotSame(dir, my_ray.get_dir());
		
		Assert.assertTrue(pos.epsilonEquals(my_ray.get_base(), epsilon));
		Assert.assertEquals(1.0, my_ray.get_dir().length(), epsilon);		
		Assert.assertTrue(dir_norm.epsilonEquals(my_ray.get_dir(), epsilon));
		
	}
	
	@Test
	public void set_function() {
		Ray my_ray = new Ray();
		my_ray.set(pos, dir);
		
		Assert.assertNotSame(pos, my_ray.get_base());
		Assert.assertNotSame(dir, my_ray.get_dir());
		
		Assert.assertTrue(pos.epsilonEquals(my_ray.get_base(), epsilon));
		Assert.assertEquals(1.0, my_ray.get_dir().length(), epsilon);		
		Assert.assertTrue(dir_norm.epsilonEquals(my_ray.get_dir(), epsilon));
		
	}
	
	@Test 
	public void eval() {
		Point3f test = ray.eval(dir.length());
		Assert.assertTrue(eval_expected.epsilonEquals(test, epsilon));
		// Clearing the point first ensures the second, filling form of eval writes every
		// coordinate.
		test.set(0,0,0);
		ray.eval(dir.length(), test);
		Assert.assertTrue(eval_expected.epsilonEquals(test, epsilon));
	}
	
	@Test 
	public void transform() {
		Point3f test = new Point3f();
		ray.transform(transformation);
		Assert.assertEquals(1.0, ray.get_dir().length(), epsilon);
		// 7 is the length of dir, so the transformed ray at distance 7 must equal the transformed
		// pos + dir.
		ray.eval(7, test);
		Point3f trans_eval_expected = (Point3f) eval_expected.clone();
		transformation.transform(trans_eval_expected);
		Assert.assertTrue(trans_eval_expected.epsilonEquals(test, epsilon));
	}
	
}
