package main.view2d;

/**
 * Resampling filter for packed ARGB pixels (row by row, lineWidth ints a row). Pixel centres lie
 * at integer coordinates. Inside the safe margins sample_unsafe may be used.
 */
public interface Filter {

	int safe_min_x();

	int safe_min_y();

	int safe_max_x();

	int safe_max_y();

	int sample(float px, float py, int[] data, int lineWidth);

	int sample_unsafe(float px, float py, int[] data, int width);

	/**
	 * Ignores the alpha channel and returns an opaque pixel.
	 */
	int sample_noAlpha(float px, float py, int[] data, int width);
}
