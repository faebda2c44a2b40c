/*
 * Stub retriever that answers any name with a new Segment built from that name and three ones.
 */
package raycaster.settings;

import main.Segment;

final class SegmentRetrieverMock extends SegmentRetriever {
    @Override
    public Segment segment_for_name(String name) {
        return new Segment(name, 1, 1, 1);
    }
}
