/*
 * Computes the gradients of one grid on demand and keeps the most recent ones in a fixed-size
 * cache, so repeated reads of a voxel reuse the stored result. Lookups go through a direct-mapped
 * table from voxel index to a slot in a ring buffer. A miss computes the gradient with the
 * configured function and writes it into the oldest slot. Grids other than the constructor's are
 * handed to an on-the-fly calculator. Gradients gives each thread its own instance.
 */
package raycaster.gradients;

import java.util.Arrays;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.settings.GradientSettings;

public final class GradientsCaching implements GradientData
{

	private final GradientsOnTheFly _gradient_on_the_fly_calculator;
	private final GradientFunction _gradient_function;

	private final RegularGrid3i _voxel_cube;

	private final float _voxel_cube_normalization;

	private final int _dim_x;
	private final int _dim_y;

	private final FixedHashMap _gradient_cache;

	/**
	 * Each hash cell stores at most one slot number, so two voxels whose indices land in the same
	 * cell displace each other from the table.
	 */
	private static final class FixedHashMap
	{
		public FixedHashMap(final int capacity)
		{
			// For capacity 2000 the table has (3999 * 2) - 1 = 7997 cells.
			final int hashmapsize = (capacity * 2 - 1) * 2 - 1;
			_hashmap = new int[hashmapsize];
			_index_buffer = new int[capacity];
			_gradient_buffer = new float[3 * capacity];

			Arrays.fill(_hashmap, -1);
			Arrays.fill(_index_buffer, -1);

			_next = 0;
		}

		public int insert(final int index, final Vector3f gradient)
		{
			// The slot at _next is the oldest. Before reuse, the table cell of its previous key is
			// reset to -1, so that voxel no longer resolves there.
			final int h = hash(index);
			// remove the old pointer
			if (_index_buffer[_next] >= 0)
				_hashmap[hash(_index_buffer[_next])] = -1;
			// setup new structure
			_hashmap[h] = _next;
			_index_buffer[_next] = index;
			_gradient_buffer[_next * 3] = gradient.x;
			_gradient_buffer[_next * 3 + 1] = gradient.y;
			_gradient_buffer[_next * 3 + 2] = gradient.z;

			// update _next
			final int result = _next;
			_next++;
			// Wraps around, so the first slot is reused after capacity inserts.
			_next = _next % _index_buffer.length;

			return result;
		}

		public int get_index(final int vc_index)
		{
			final int pos = _hashmap[hash(vc_index)];
			if (pos < 0)
				return -1;
			// A cell may point at a slot that now holds another voxel, so the stored index is
			// compared; a mismatch counts as a miss.
			if (_index_buffer[pos] != vc_index)
				return -1;
			return pos;
		}

		public int hash(final int index)
		{
			return index % _hashmap.length;
		}

		@Override
		public String toString()
		{
			final StringBuffer buff = new StringBuffer();
			buff.append(Arrays.toString(_hashmap));
			buff.append(new StringBuilder("\nnext: ").append(_next).toString());
			for (int i = 0; i < _index_buffer.length; i++)
			{
				final Vector3f v = new Vector3f(_gradient_buffer[3 * i],
						_gradient_buffer[3 * i + 1], _gradient_buffer[3 * i + 2]);
				buff.append(new StringBuilder("\n").append(_index_buffer[i])
						.append("\t(").append(hash(_index_buffer[i])).append(
								")\t -> ").append(v).toString());
			}
			return buff.toString();
		}

		private final int[] _hashmap;
		private final int[] _index_buffer;
		final float[] _gradient_buffer;

		private int _next;
		
	}

	/**
	 * Scratch vector that receives the freshly computed gradient on a miss.
	 */
	private final Vector3f vec1 = new Vector3f();

	public GradientsCaching(final RegularGrid3i vc, final int max_value, final GradientSettings settings)
	{
		_gradient_function = settings.new_function(vc);
		_voxel_cube_normalization = 1f/max_value;

		_voxel_cube = vc;

		_dim_x = vc.get_dim_x();
		_dim_y = vc.get_dim_y();

		// At most 2000 gradients are held; older ones are overwritten in insertion order.
		final int capacity = 2000;
		_gradient_cache = new FixedHashMap(capacity);

		_gradient_on_the_fly_calculator = new GradientsOnTheFly(vc,max_value,settings);
	}

	/**
	 * Returns the ring-buffer slot that holds vc_index's gradient, computing and inserting it
	 * first on a miss. The slot keeps that gradient only until capacity further inserts wrap
	 * around to it.
	 */
	private int get_index(final int vc_index)
	{
		int buffer_index = _gradient_cache.get_index(vc_index);
		if (buffer_index < 0)
		{
			// calculate gradient
			_gradient_function.calculate_gradient(_voxel_cube,vc_index, _voxel_cube_normalization,vec1);
			// insert in the gradient cache
			buffer_index = _gradient_cache.insert(vc_index, vec1);
		}
		return buffer_index;
	}

	@Override
	public void add_scaled(final RegularGrid3i volume, final Vector3f storeHere,
			final int index, float f)
	{
		if (volume == _voxel_cube)
		{
			// The slot number times three gives the first of its three floats.
			final int pos = 3 * get_index(index);
			storeHere.x += f * _gradient_cache._gradient_buffer[pos];
			storeHere.y += f * _gradient_cache._gradient_buffer[pos + 1];
			storeHere.z += f * _gradient_cache._gradient_buffer[pos + 2];
		} else {
			_gradient_on_the_fly_calculator.add_scaled(volume, storeHere, index, f);
		}
	}

	@Override
	public void get(final RegularGrid3i volume, final int index,
			final Vector3f storeHere)
	{
		if (volume == _voxel_cube)
		{
			final int pos = 3 * get_index(index);
			storeHere.x = _gradient_cache._gradient_buffer[pos];
			storeHere.y = _gradient_cache._gradient_buffer[pos + 1];
			storeHere.z = _gradient_cache._gradient_buffer[pos + 2];
		}else {
			_gradient_on_the_fly_calculator.get(volume, index, storeHere);
		}
	}

	@Override
	public void get_interpolated(final RegularGrid3i volume,
			final int index_a, final int index_b,
			final float offset, final Vector3f storeHere)
	{
		if (volume == _voxel_cube)
		{
			final int a = 3 * get_index(index_a);
			// a's gradient is read before b's insert can take its position
			final float ax = _gradient_cache._gradient_buffer[a];
			final float ay = _gradient_cache._gradient_buffer[a + 1];
			final float az = _gradient_cache._gradient_buffer[a + 2];
			final int b = 3 * get_index(index_b);
			final float offset1 = 1F - offset;
			storeHere.x = ax * offset1
					+ _gradient_cache._gradient_buffer[b] * offset;
			storeHere.y = ay * offset1
					+ _gradient_cache._gradient_buffer[b + 1] * offset;
			storeHere.z = az * offset1
					+ _gradient_cache._gradient_buffer[b + 2] * offset;
		} else
			_gradient_on_the_fly_calculator.get_interpolated(volume,index_a, index_b,
					offset, storeHere);
	}
	
	@Override
	public int make_index(final int x, final int y, final int z) {
		// In a 10 by 10 grid, (1, 2, 3) gives 1 + 20 + 300 = 321.
		return x + _dim_x * y + _dim_x * _dim_y * z;
	}


}
