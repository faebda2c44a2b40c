package raycaster.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import main.Segment;

import raycaster.SegmentTfMerger;

/**
 * The segments of a render with their transfer functions, in the order they are added: entry 0
 * is the "All Voxels" entry, entry i the i-th segment. Also how the segments' colours are merged.
 */
public final class SegmentSettings implements Iterable<SegmentSetting> {
	private final List<SegmentSetting> _segments = new ArrayList<SegmentSetting>();
	private SegmentTfMerger _segment_tf_merge_mode = SegmentTfMerger.AVERAGE;
	private boolean _use_accurate_surface_detection = false;

	public void add_segment(Segment segment, TransferFunctionSetting transfer_function) {
		SegmentSetting setting = new SegmentSetting(SegmentSettingFactory.get_segment_retriever(), segment);
		setting.set_transfer_function(transfer_function);
		_segments.add(setting);
	}

	/**
	 * A setting whose segment is not in the loaded volume (read from a file made for another
	 * one) is left out.
	 */
	public void add_segment(SegmentSetting setting) {
		if (setting.segment() != null)
			_segments.add(setting);
	}

	public List<SegmentSetting> get_segments() {
		return _segments;
	}

	public int get_segment_count() {
		return _segments.size();
	}

	/**
	 * The first entry of the segment, null when there is none.
	 */
	public SegmentSetting get_setting_for_segment(Segment segment) {
		for (SegmentSetting setting : _segments)
			if (setting.segment() == segment)
				return setting;
		return null;
	}

	public SegmentTfMerger get_segment_tf_merge_mode() {
		return _segment_tf_merge_mode;
	}

	public void set_segment_tf_merge_mode(SegmentTfMerger segment_tf_merge_mode) {
		_segment_tf_merge_mode = segment_tf_merge_mode;
	}

	public boolean get_use_accurate_surface_detection() {
		return _use_accurate_surface_detection;
	}

	public void set_use_accurate_surface_detection(boolean use_accurate_surface_detection) {
		_use_accurate_surface_detection = use_accurate_surface_detection;
	}

	public Iterator<SegmentSetting> iterator() {
		return _segments.iterator();
	}
}
