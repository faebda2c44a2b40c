/*
 * A bean of values about one render: each value sits in a private field, and each setter stores
 * what it is given, with no check, copy or null handling.
 */
package raycaster.settings;

/**
 * Describes the volume a render was made of, and how long the render took.
 */
public final class RenderInfo {
	/**
	 * The strings start empty and the numbers at 0 until set.
	 */
	private String _source_path = "";
	private int _slice_count;
	private int _slice_height;
	private int _slice_width;
	private int _image_depth;
	// every per-intensity table has max_voxel_value + 1 entries
	private int _max_voxel_value;
	private String _dicom_identifier = "";
	private long _render_time;

	public String get_source_path() {
		return _source_path;
	}

	/**
	 * Unlike the empty default, a null passed here is stored as null.
	 */
	public void set_source_path(String source_path) {
		_source_path = source_path;
	}

	public int get_slice_count() {
		return _slice_count;
	}

	public void set_slice_count(int slice_count) {
		_slice_count = slice_count;
	}

	public int get_slice_height() {
		return _slice_height;
	}

	public void set_slice_height(int slice_height) {
		_slice_height = slice_height;
	}

	public int get_slice_width() {
		return _slice_width;
	}

	public void set_slice_width(int slice_width) {
		_slice_width = slice_width;
	}

	public int get_image_depth() {
		return _image_depth;
	}

	public void set_image_depth(int image_depth) {
		_image_depth = image_depth;
	}

	public int get_max_voxel_value() {
		return _max_voxel_value;
	}

	public void set_max_voxel_value(int max_voxel_value) {
		// Stored without a range check.
		_max_voxel_value = max_voxel_value;
	}

	public String get_dicom_identifier() {
		return _dicom_identifier;
	}

	public void set_dicom_identifier(String dicom_identifier) {
		_dicom_identifier = dicom_identifier;
	}

	public long get_render_time() {
		return _render_time;
	}

	public void set_render_time(long render_time) {
		_render_time = render_time;
	}
}
