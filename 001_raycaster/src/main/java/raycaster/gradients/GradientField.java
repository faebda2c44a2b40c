/*
 * Precomputes the gradient of every interior voxel of one grid into a flat float array, three
 * floats per voxel, filled in parallel by slices while the constructor runs. Reads for that same
 * grid instance come from the array. Reads for any other grid go to an on-the-fly calculator built
 * from the same settings.
 */
package raycaster.gradients;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.settings.GradientSettings;

public final class GradientField implements GradientData
{

	// conversion and indexing facilities
	private final int _dim_x;
	private final int _dim_y;
	private final int _dim_z;
	private final int _img_size;

	/**
	 * Passed as the weight so this grid's gradients are scaled by 1/max_value; max_value 255 gives
	 * about 0.0039.
	 */
	private final float _voxel_cube_normalization;
	
	private final RegularGrid3i _voxel_cube;
	private final GradientFunction _gradient_function;

	// used for volumes other than the precalculated voxel cube
	private final GradientsOnTheFly _gradient_on_the_fly_calculator;

	// storage for all gradients
	final private float _data[];

	/**
	 * Precalculates the gradients of the whole voxel cube.
	 * 
	 * @param vc
	 *            the voxel cube
	 * @param max_value
	 *            the largest voxel value, used for normalization
	 * @param settings
	 *            the gradient settings
	 */
	public GradientField(final RegularGrid3i vc, int max_value, final GradientSettings settings)
	{
		_dim_x = (vc.get_dim_x());
		_dim_y = vc.get_dim_y();
		_dim_z = vc.get_dim_z();
		_img_size = _dim_x * _dim_y;
		_gradient_function = settings.new_function(vc);
		
		_voxel_cube_normalization = 1f/max_value;
		_voxel_cube = vc;
		_gradient_on_the_fly_calculator = new GradientsOnTheFly(vc,max_value,settings);

		// initialize the storage for the computed gradients
		_data = new float[3 * _dim_x * _dim_y * _dim_z];

		// fill the cache
		calculate_gradients();

	}
	
	@Override
	public int make_index(final int x, final int y, final int z)
	{
		return _gradient_on_the_fly_calculator.make_index(x, y, z);
	}

	@Override
	public void get(final RegularGrid3i volume, final int index,
			final Vector3f storeHere)
	{
		// Reference comparison: only the exact grid instance given to the constructor is served
		// from the array.
		if (volume == _voxel_cube)
		{
			final int i = index * 3;
			storeHere.x = _data[i];
			storeHere.y = _data[i + 1];
			storeHere.z = _data[i + 2];
		}
		else
		{
			_gradient_on_the_fly_calculator.get(volume, index, storeHere);
		}
	}

	@Override
	public void get_interpolated(final RegularGrid3i volume, final int index_a,
			final int index_b, final float offset, final Vector3f storeHere)
	{
		if (volume == _voxel_cube)
		{
			final int a = index_a * 3;
			final int b = index_b * 3;
			// Linear blend: offset 0 gives a's gradient, 1 gives b's, and 0.25 gives 0.75 of a
			// plus 0.25 of b.
			final float offset1 = 1F - offset;
			storeHere.x = _data[a] * offset1 + _data[b] * offset;
			storeHere.y = _data[a + 1] * offset1 + _data[b + 1] * offset;
			storeHere.z = _data[a + 2] * offset1 + _data[b + 2] * offset;
		}
		else
		{
			_gradient_on_the_fly_calculator.get_interpolated(volume, index_a,
					index_b, offset, storeHere);
		}
	}

	@Override
	public void add_scaled(final RegularGrid3i volume, final Vector3f curr_voxel,
			final int index, final float comp_alpha)
	{
		if (volume == _voxel_cube)
		{
			final int i = index * 3;
			curr_voxel.x += _data[i] * comp_alpha;
			curr_voxel.y += _data[i + 1] * comp_alpha;
			curr_voxel.z += _data[i + 2] * comp_alpha;
		}
		else
		{
			_gradient_on_the_fly_calculator.add_scaled(volume, curr_voxel,
					index, comp_alpha);
		}
	}

	private void calculate_gradients()
	{
		int proc = Runtime.getRuntime().availableProcessors();
		// The slices are cut into eight jobs per processor, but the pool has one thread per
		// processor, so each thread works through several ranges in turn.
		int threadcount = 8 * proc;
		ExecutorService threadpool = Executors.newFixedThreadPool(proc);
		for (int i = 0; i < threadcount; i++)
			threadpool.execute(new CalculateThread(i, threadcount));

		// Shutdown accepts no new jobs, and awaitTermination then blocks until every queued job
		// has run, so the array is filled before the constructor returns.
		threadpool.shutdown();
		try
		{
			threadpool.awaitTermination(Long.MAX_VALUE,
					TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private class CalculateThread implements Runnable
	{
		private final int _n;
		private final int _thread_count;

		public CalculateThread(final int n, final int thread_count)
		{
			_n = n;
			_thread_count = thread_count;
		}

		@Override
		public void run()
		{
			// Integer division spreads the slices evenly. With 100 slices and 32 jobs, job 0 gets
			// 0 to 3 and job 31 gets 96 to 100. Clamping to 1 and dim_z - 1 skips the first and
			// last slices, whose entries stay zero, because the gradient functions read one slice
			// on either side.
			int start = _dim_z * _n / _thread_count;
			int stop = _dim_z * (_n + 1) / _thread_count;
			if (start < 1)
				start = 1;
			if (stop >= _dim_z)
				stop = _dim_z - 1;
			// With a single slice, start clamps to 1 and stop to 0; setting stop to start keeps
			// the loop empty.
			if (start >= _dim_z)
				stop = start;
			for (int z = start; z < stop; z++)
				calculate_slize(z);
		}
	}

	private void calculate_slize(final int z)
	{
		// One scratch vector per slice call, so concurrent jobs never share it; each job writes
		// only its own slices of the array.
		final Vector3f t = new Vector3f();
		// Border rows and columns are skipped as well, so neighbour reads stay inside the grid.
		for (int y = 1; y < (_dim_y - 1); y++)
		{
			for (int x = 1; x < (_dim_x - 1); x++)
			{
				final int index = z * _img_size + y * _dim_x + x;
				_gradient_function.calculate_gradient(_voxel_cube,index,_voxel_cube_normalization, t);
				final int i = index * 3;
				_data[i] = t.x;
				_data[i + 1] = t.y;
				_data[i + 2] = t.z;
			}
		}
	}

}
