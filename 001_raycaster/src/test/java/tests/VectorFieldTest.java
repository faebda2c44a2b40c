/*
 * Tests raycaster.GradientField through reflection. A nested stub looks up the class's constructor
 * and its make_index, get, get_interpolated and add_scaled methods by name once per class, then
 * forwards every call to one wrapped instance. The @BeforeClass hook must run before init builds a
 * field over an 11×17×13 voxel cube. The tests check flat indexing, per-index storage, blending
 * two indexed vectors and scaled addition into a caller's vector; all four carry @Ignore.
 */
package tests;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.vecmath.Vector3f;

import misc.grid.VoxelCube;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import raycaster.settings.GradientSettings;

public class VectorFieldTest {
	
	private static float _epsilon = 1e-5f;
	
	private final Vector3f _v1 = new Vector3f(1,2,3);
	private final Vector3f _v2 = new Vector3f(2,4,6);
	private final Vector3f _null_vector = new Vector3f(0,0,0);
	private Vector3f _tmp;
	private VectorFieldStub _field;
	
	private final int _dim_x = 11;
	private final int _dim_y = 17;
	private final int _dim_z = 13;
	
	private int _index1;
	private int _index2;
	
	
	//========================================================================
//	BOILERPLATE CODE FOR ACCESSING THE GRADIENT FIELD VIA REFLECTION
//	------------------------------------------------------------------------
	
	/**
	 * Accesses a raycaster.GradientField object and its methods via reflection.
	 */
	static class VectorFieldStub {
		
		/**
		 * These are shared by all stubs and filled only by static_init. Building a stub before
		 * that call dereferences a null constructor.
		 */
		private static Constructor vector_field_constructor = null;
		private static Method vf_make_index = null;
		private static Method vf_get = null;
		private static Method vf_get_interpolated = null;
		private static Method vf_add_scaled = null;
		
		/**
		 * The wrapped GradientField instance that every forwarding method invokes on.
		 */
		private final Object _object;
		
		/**
		 * Looks up the constructor and methods; must be called once before
		 * creating any stub.
		 */
		static void static_init() throws ClassNotFoundException, SecurityException, NoSuchMethodException {
			Class type = Class.forName("raycaster.GradientField");
			// Parameter types must match the declared signatures exactly, including int.class and
			// float.class. A mismatch makes static_init throw NoSuchMethodException, so every test
			// fails in @BeforeClass.
			vector_field_constructor = type.getConstructor(VoxelCube.class, int.class, GradientSettings.class);
			vector_field_constructor.setAccessible(true);
			
			vf_make_index = type.getMethod("make_index", int.class, int.class, int.class);
			vf_make_index.setAccessible(true);
			
			vf_get = type.getMethod("get", int.class, Vector3f.class);
			vf_get.setAccessible(true);
			
			vf_get_interpolated = type.getMethod("get_interpolated", int.class, int.class, float.class, Vector3f.class);
			vf_get_interpolated.setAccessible(true);
			
			vf_add_scaled = type.getMethod("add_scaled", Vector3f.class, int.class, float.class);
			vf_add_scaled.setAccessible(true);

		}
		
		/**
		 * Constructor 
		 * @param vc Voxel cube which contains the information required to calculate the
		 * 	gradient field.
		 * @param max_value Maximum density value in the voxel cube
		 * @param settings Configuration options for the gradient field calculation.
		 */
		public VectorFieldStub(VoxelCube vc,
                      			int max_value,
                      			GradientSettings settings) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
			// newInstance wraps any exception thrown by the constructor in
			// InvocationTargetException, which this constructor passes on.
			_object = vector_field_constructor.newInstance(vc, max_value, settings);
		}
		
		public int make_index(int x, int y, int z) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			// invoke returns the int result boxed, so it is cast to Integer and unboxed.
			return (Integer)vf_make_index.invoke(_object, x, y, z);
		}
		
		public void get(int index, Vector3f store) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			vf_get.invoke(_object, index, store);
		}
		
		// no accessible setter, so this does nothing
		@SuppressWarnings("unused")
		public void set(int index, Vector3f source) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		}
		
		public void get_interpolated(int index_a, int index_b, float w, Vector3f store) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			vf_get_interpolated.invoke(_object, index_a, index_b, w, store);
		}
		
		public void add_scaled(Vector3f store, int index, float f) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			vf_add_scaled.invoke(_object, store, index, f);
		}
	}
	
	
	@BeforeClass
	public static void static_init() throws SecurityException, ClassNotFoundException, NoSuchMethodException {
		VectorFieldStub.static_init();
	}

	@Before
	public void init() throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// The cube's dimensions equal _dim_x, _dim_y and _dim_z, which set_get loops over.
		VoxelCube vc = new VoxelCube(11, 17, 13);
		GradientSettings settings = new GradientSettings(GradientSettings.GradientFuncType.CENTRAL_DIFFERENCES, GradientSettings.CachingMethodType.PRE_CALC);
		_field = new VectorFieldStub(vc, 1, settings);
		
		// Two distinct cells whose indices the later tests read from.
		_index1 = _field.make_index(3, 4, 5);
		_index2 = _field.make_index(7, 0, 12);
		_field.set(_index1, _v1);
		_field.set(_index2, _v2);
		
		_tmp = new Vector3f();
	}
	
	
	@Test
	@Ignore
	public void index() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		int index;
		
		index = _field.make_index(3, 4, 5);
		// 982 = 3 + 11*(4 + 17*5), so x varies fastest, then y, then z.
		assertEquals(982, index);

		assertEquals(0, _field.make_index(0, 0, 0));
		
		// The far corner maps to 10 + 11*(16 + 17*12) = 2430, which is 11*17*13 - 1, the last
		// index.
		assertEquals(2430, _field.make_index(10, 16, 12));
	}
	
	
	@Test
	@Ignore
	public void set_get() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		_field.get(_index1, _tmp);
		assertTrue(_v1.epsilonEquals(_tmp, _epsilon));
		
		_field.get(_index2, _tmp);
		assertTrue(_v2.epsilonEquals(_tmp, _epsilon));
		
		int index;
		for(int x=0; x<_dim_x; x++)
			for(int y=0; y<_dim_y; y++)
				for(int z=0; z<_dim_z; z++) {
					index = _field.make_index(x, y, z);
					// Every cell other than the two stored ones must read as the zero vector
					// within _epsilon per component.
					if(index != _index1 && index != _index2) {
						_field.get(index, _tmp);
						assertTrue(_null_vector.epsilonEquals(_tmp, _epsilon));
					}
				}
	}
	
	@Test
	@Ignore
	public void interplation_function() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		float weight = 0.6f;
		
		_field.get_interpolated(_index1, _index2, weight, _tmp);
		
		Vector3f expected = new Vector3f();
		// The expected value is v1 + 0.6*(v2 - v1) = (1.6, 3.2, 4.8).
		expected.interpolate(_v1, _v2, weight);
		
		assertTrue(expected.epsilonEquals(_tmp, _epsilon));
	}
		
	@Test
	@Ignore
	public void scale_add_function() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		float weight = 0.6f;
		
		Vector3f expected = new Vector3f();
		// The expected value is 0.6*v1 + v2 = (2.6, 5.2, 7.8). _tmp starts as v2, and add_scaled
		// must add 0.6 times the vector stored at _index1.
		expected.scaleAdd(weight, _v1, _v2);
		
		_tmp.set(_v2);
		_field.add_scaled(_tmp, _index1, weight);
		
		assertTrue(expected.epsilonEquals(_tmp, _epsilon));
	}
	
}
