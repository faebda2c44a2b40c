package raycaster.settings;

import main.MasterControl;
import main.Segment;

import raycaster.gui.SegmentService;

/**
 * Holds the retriever that segment settings resolve segment names with. By default a name is
 * looked up in the loaded image stack; "All Voxels" is the ray caster's own all-voxels segment.
 */
public final class SegmentSettingFactory {
	private static SegmentRetriever _segment_retriever = new SegmentRetriever() {
		@Override
		public Segment segment_for_name(String name) {
			if (SegmentService.ALL_VOXELS_SEGMENT.get_name().equals(name))
				return SegmentService.ALL_VOXELS_SEGMENT;
			return MasterControl.get_is().get_segment(name);
		}
	};

	public static void set_segment_retriever(SegmentRetriever segment_retriever) {
		_segment_retriever = segment_retriever;
	}

	public static SegmentRetriever get_segment_retriever() {
		return _segment_retriever;
	}
}
