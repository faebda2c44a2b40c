/*
 * Holds one process-wide set of gradient sources, built from the settings and replaced when the
 * gradient type or caching method changes. Callers fetch gradient data per thread through
 * get_data. Depending on the caching method, all threads share one precomputed field, or each
 * thread gets its own caching or on-the-fly calculator.
 */
package raycaster.gradients;

import misc.grid.RegularGrid3i;

import raycaster.settings.GradientSettings;

public final class Gradients
{

	private static Gradients _instance = null;

	public static synchronized Gradients get_instance(final GradientSettings settings, final RegularGrid3i vc, final int voxel_value_range)
	{
		// The instance is discarded only when the type or caching method changes; a different grid
		// or value range alone returns the existing one.
		if (_instance != null
				&& (!settings.get_type().equals(_instance._settings.get_type()) || !settings
						.get_caching_method().equals(_instance._settings.get_caching_method())))
			mark_obsolete();

		if (_instance == null)
			_instance = new Gradients(vc, voxel_value_range -1, settings);

		return _instance;
	}

	/**
	 * Later get_instance calls build a new instance; callers that still hold the old one keep
	 * using it.
	 */
	public static synchronized void mark_obsolete()
	{
		_instance = null;
	}

	/**
	 * Sets up the per-thread gradient data according to the caching method
	 * of the settings.
	 * 
	 * @param voxelCube
	 *            the voxel cube
	 * @param voxel_value_range
	 *            the largest voxel value, used for normalization
	 * @param settings
	 *            the gradient settings
	 */
	private Gradients(final RegularGrid3i voxelCube, final int voxel_value_range,final GradientSettings settings)
	{
		final GradientSettings.CachingMethodType _caching_method = settings.get_caching_method();

		_gradient_function = settings.new_function(voxelCube);
		_settings = settings;
		_tl_grad_data = null;

		switch (_caching_method)
		{
		case PRE_CALC:
			_tl_grad_data = new ThreadLocal<GradientData>()
			{
				// Built once when the ThreadLocal is created, so every thread receives the same
				// precomputed field.
				private final GradientData _data = new GradientField(voxelCube,voxel_value_range,settings);
				@Override
				protected GradientData initialValue()
				{
					return _data;
				}
			};
			break;
		case HASH:
			// Each thread builds its own calculator on first use, because these calculators keep
			// scratch vectors and cache state per instance.
			_tl_grad_data = new ThreadLocal<GradientData>()
			{
				@Override
				protected GradientData initialValue()
				{
					return new GradientsCaching(voxelCube,voxel_value_range,settings);
				}
			};
			break;
		case ON_THE_FLY:
			_tl_grad_data = new ThreadLocal<GradientData>()
			{
				@Override
				protected GradientData initialValue()
				{
					return new GradientsOnTheFly(voxelCube,voxel_value_range,settings);
				}
			};
			break;
		default:
			break;
		}

	}

	public GradientData get_data()
	{
		return _tl_grad_data.get();
	}
	
	public GradientFunction get_gradient_function()
	{
		return _gradient_function;
	}

	private ThreadLocal<GradientData> _tl_grad_data;
	private final GradientFunction _gradient_function;
	private final GradientSettings _settings;
}
