package raycaster;

import javax.vecmath.Vector3f;

/**
 * This enumeration provides functions used to merge the normal of the data
 * with the normal of a segment's surface.
 */
public enum SegmentNormalMerger {
    /**
     * The data normal.
     */
    GLOBAL_NORMAL {

        @Override
        public void calculate(final Vector3f data_normal, final Vector3f segment_normal) {
            segment_normal.set(data_normal);
        }
    },
    /**
     * The segment's normal; the data normal where the segment has none.
     */
    SEGMENT_NORMAL {

        @Override
        public void calculate(final Vector3f data_normal, final Vector3f segment_normal) {
            if (segment_normal.lengthSquared() == 0)
                segment_normal.set(data_normal);
            else
                segment_normal.normalize();
        }
    },
    /**
     * The mean direction of both; the data normal where they cancel.
     */
    AVERAGE {

        @Override
        public void calculate(final Vector3f data_normal, final Vector3f segment_normal) {
            if (segment_normal.lengthSquared() > 0)
                segment_normal.normalize();
            segment_normal.add(data_normal);
            if (segment_normal.lengthSquared() == 0)
                segment_normal.set(data_normal);
            else
                segment_normal.normalize();
        }
    };

    /**
     * Writes the merged normal into segment_normal, which holds the segment's normal on entry.
     */
    public abstract void calculate(final Vector3f data_normal, final Vector3f segment_normal);
}
