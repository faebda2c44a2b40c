/*
 * Reconstructs a value and a gradient at a continuous point by trilinear interpolation of the
 * eight voxels of its cell. It first makes four interpolations along x on the cell's edges, then
 * two along y, then one along z, and interpolates the gradient field in the same pattern. The
 * index strides come from the constructor, and the scratch vectors are reused across calls.
 */
package raycaster.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.gradients.GradientData;

/**
 * A trilinear reconstruction filter.
 * 
 * 
 */

public final class TrilinearFilter implements ReconstructionFilter {

    private final Vector3f i1g = new Vector3f();
    private final Vector3f i2g = new Vector3f();
    private final Vector3f j1g = new Vector3f();
    private final Vector3f j2g = new Vector3f();
    private final Vector3f w1g = new Vector3f();
    private final Vector3f w2g = new Vector3f();

    private int _index_dy = 0;
    private int _index_dz = 0;

    public TrilinearFilter(final int dim_x, final int img_size) {
        _index_dy = dim_x;
        _index_dz = img_size;
    }

    @Override
    public float sample(final Point3f sample_point, final RegularGrid3i volume, final GradientData gradient_field,
            final Vector3f gradient_return) {
        final int index_x = (int) sample_point.x;
        final int index_y = (int) sample_point.y;
        final int index_z = (int) sample_point.z;
        // Reads index + 1, + _index_dy and + _index_dz, so the point must lie at least one voxel
        // below each upper edge of the volume.
        int index = _index_dz * index_z + _index_dy * index_y + index_x;

        // Calculate interpolation weights and interpolate intensity.
        final float p_x = sample_point.x - index_x;
        // Example: x = 2.25 gives p_x = 0.25, so i1 = 0.75 * v[2] + 0.25 * v[3].
        final float m_x = 1 - p_x;
        final float i1 = volume.get(index) * m_x + volume.get(index + 1) * p_x;

        gradient_field.get_interpolated(volume, index, index + 1, p_x, i1g);
        index += _index_dy;
        final float i2 = volume.get(index) * m_x + volume.get(index + 1) * p_x;
        gradient_field.get_interpolated(volume, index, index + 1, p_x, i2g);

        index += _index_dz;
        final float j2 = volume.get(index) * m_x + volume.get(index + 1) * p_x;
        gradient_field.get_interpolated(volume, index, index + 1, p_x, j2g);
        // Stepping back by _index_dy after the z step reaches (y, z+1). This makes i1 and i2 the
        // edges at z and j1 and j2 the edges at z+1, each pair ordered by y.
        index -= _index_dy;

        final float j1 = volume.get(index) * m_x + volume.get(index + 1) * p_x;
        gradient_field.get_interpolated(volume, index, index + 1, p_x, j1g);

        final float p_y = sample_point.y - index_y;
        final float m_y = 1 - p_y;
        final float w1 = i1 * m_y + i2 * p_y;
        final float w2 = j1 * m_y + j2 * p_y;
        w1g.interpolate(i1g, i2g, p_y);
        w2g.interpolate(j1g, j2g, p_y);

        final float p_z = sample_point.z - index_z;
        final float m_z = 1 - p_z;
        gradient_return.interpolate(w1g, w2g, p_z);

        // No clamping happens here. The result is a convex blend, so it stays between the smallest
        // and largest corner values.
        return w1 * m_z + w2 * p_z;
    }

    @Override
    public int get_filter_radius() {
        return 1;
    }
}
