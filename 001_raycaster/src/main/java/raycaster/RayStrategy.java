package raycaster;

/**
 * How a ray is sampled between its entry into and its exit from the volume.
 */
public interface RayStrategy {
	/**
	 * Accumulates the ray's colour over [t_start, t_stop] by calls of ray.render_interval.
	 */
	void cast_ray(Ray ray, float t_start, float t_stop);
}
