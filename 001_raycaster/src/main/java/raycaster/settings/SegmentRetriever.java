package raycaster.settings;

import main.Segment;

/**
 * Finds the segment of a saved segment name when render settings are read.
 */
public abstract class SegmentRetriever {
	public abstract Segment segment_for_name(String name);
}
