/*
 * Checks that gradients served by the hash-cached GradientData agree with a fully precomputed one
 * over the same voxel cube, within 1e-5 per component. init builds a cube holding a five-voxel
 * cross at value 99 and asks Gradients for two instances that differ only in caching method. Every
 * test turns coordinates into an index with the precomputed instance's make_index and passes that
 * index to both, so the two must share one indexing scheme.
 */
package tests;

import javax.vecmath.Vector3f;

import misc.grid.VoxelCube;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.gradients.GradientData;
import raycaster.gradients.Gradients;
import raycaster.settings.GradientSettings;

public class CachedGradientsTest {
	private static float EPSILON = 1E-5f;
	private static int CUBE_SIZE_X = 10;
	private static int CUBE_SIZE_Y = 20;
	private static int CUBE_SIZE_Z = 30;
	private static int MAX_VOXEL_VALUE = 300;

	private VoxelCube _voxel_cube = null;
	private GradientData _vector_field = null;	// reference solution
	private GradientData _cached = null;			// hash-cached values under test

	@Before
	public void init() {
		// voxel cube with a small cross of set voxels
		_voxel_cube = new VoxelCube(CUBE_SIZE_X, CUBE_SIZE_Y, CUBE_SIZE_Z);
		_voxel_cube.set(5, 5, 5, 99);
		_voxel_cube.set(4, 5, 5, 99);
		_voxel_cube.set(5, 4, 5, 99);
		_voxel_cube.set(6, 5, 5, 99);
		_voxel_cube.set(5, 6, 5, 99);
		
		GradientSettings.GradientFuncType type = GradientSettings.GradientFuncType.NEUMANN_4D_LINEAR_REGRESSION;
		GradientSettings settings_precalc = new GradientSettings(
				type, GradientSettings.CachingMethodType.PRE_CALC);
		GradientSettings settings_hash = new GradientSettings(
				type, GradientSettings.CachingMethodType.HASH);
		
		// Both instances get the same cube and the same third argument, MAX_VOXEL_VALUE+1 = 301,
		// so any mismatch comes from caching alone.
		_vector_field = Gradients.get_instance(settings_precalc, _voxel_cube, MAX_VOXEL_VALUE+1).get_data();
		_cached = Gradients.get_instance(settings_hash, _voxel_cube, MAX_VOXEL_VALUE+1).get_data();
	}
	
	@Test
	public void compare_single() {
		Vector3f value = new Vector3f();
		Vector3f expected = new Vector3f();
		// (4,5,6) sits one step along z from the set voxel (4,5,5).
		int idx = _vector_field.make_index(4,5,6);
		_vector_field.get(_voxel_cube, idx, expected);
		_cached.get(_voxel_cube, idx, value);
		Assert.assertTrue(expected.epsilonEquals(value, EPSILON));
	}
	
	@Test
	public void compare_all() {
		// Only interior voxels are compared: x runs 1..8, y 1..18 and z 1..28, skipping the
		// outermost layer on each side.
		for (int x = 1; x < CUBE_SIZE_X-1; x++) {
			for (int y = 1; y < CUBE_SIZE_Y-1; y++) {
				for (int z = 1; z < CUBE_SIZE_Z-1; z++) {					
					Vector3f value = new Vector3f();
					Vector3f expected = new Vector3f();
					int idx = _vector_field.make_index(x, y, z);					
					_vector_field.get(_voxel_cube, idx, expected);
					_cached.get(_voxel_cube, idx, value);
					Assert.assertTrue(expected.epsilonEquals(value, EPSILON));			
				}}}
	}
	
	@Test
	public void compare_group() {		
		int x, y, z;
		// y and z stay at 5 for the whole test, so the inner loop sweeps the row through the
		// cross, which holds the set voxels x = 4, 5 and 6.
		x=z=y=5;
		// The same eight voxels are read 100000 times each, so repeated lookups of already cached
		// values are checked against the reference on every pass.
		for (int i = 0; i < 100000; i++) {
			for (x = 1; x < CUBE_SIZE_X-1; x++) {
					
					Vector3f value = new Vector3f();
					Vector3f expected = new Vector3f();
					int idx = _vector_field.make_index(x, y, z);					
					_vector_field.get(_voxel_cube, idx, expected);
					_cached.get(_voxel_cube, idx, value);
					Assert.assertTrue(expected.epsilonEquals(value, EPSILON));			
				}
			}
	}
	
	@Test
	public void compare_random() {
		for (int i = 0; i < 100000; i++) {
			int x, y, z;
			// Math.random() lies in [0,1), so for x the product lies in [0,8) and the result in
			// 1..8; this is the interior range of compare_all, but the sequence differs on every
			// run.
			x = 1 + (int) (Math.random() * (CUBE_SIZE_X-2));
			y = 1 + (int) (Math.random() * (CUBE_SIZE_Y-2));
			z = 1 + (int) (Math.random() * (CUBE_SIZE_Z-2));
			
			Vector3f value = new Vector3f();
			Vector3f expected = new Vector3f();
			int idx = _vector_field.make_index(x, y, z);					
			_vector_field.get(_voxel_cube, idx, expected);
			_cached.get(_voxel_cube, idx, value);
			Assert.assertTrue(expected.epsilonEquals(value, EPSILON));			
			}
		}

	@Test
	public void interpolation_keeps_the_gradient_the_ring_gives_up() {
		// a takes the oldest place of the ring of 2000, which b, not cached yet, takes over
		int a = _vector_field.make_index(4, 5, 5), b = _vector_field.make_index(6, 5, 5);
		Vector3f value = new Vector3f();
		Vector3f expected = new Vector3f();
		_cached.get(_voxel_cube, a, value);
		int n = 1;
		// The outer loop has no z bound of its own: each z layer adds 8 × 18 = 144 reads (142 at z
		// = 5, where a and b lie), so the 1999 reads after a end within layer 14, inside the cube.
		for (int z = 1; n < 2000; z++)
			for (int y = 1; y < CUBE_SIZE_Y-1 && n < 2000; y++)
				for (int x = 1; x < CUBE_SIZE_X-1 && n < 2000; x++)
					if (_vector_field.make_index(x, y, z) != a && _vector_field.make_index(x, y, z) != b) {
						_cached.get(_voxel_cube, _vector_field.make_index(x, y, z), value);
						n++;
					}
		// Interpolating a quarter of the way from a to b must still match the reference after
		// those 1999 other reads.
		_cached.get_interpolated(_voxel_cube, a, b, 0.25f, value);
		_vector_field.get_interpolated(_voxel_cube, a, b, 0.25f, expected);
		Assert.assertTrue(expected.epsilonEquals(value, EPSILON));
	}

}
