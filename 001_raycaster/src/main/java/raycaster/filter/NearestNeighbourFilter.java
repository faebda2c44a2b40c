/*
 * Returns the value of the voxel nearest to the sample point, while still interpolating the
 * gradient trilinearly from the eight voxels of the point's cell. The index strides for rows and
 * slices come from the constructor. The six scratch vectors are reused and overwritten on every
 * call.
 */
package raycaster.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.gradients.GradientData;

/**
 * A filter without interpolation.
 * 
 * 
 */

public class NearestNeighbourFilter implements ReconstructionFilter {

    private final int _index_dy;
    private final int _index_dz;

    private final Vector3f i1g = new Vector3f();
    private final Vector3f i2g = new Vector3f();
    private final Vector3f j1g = new Vector3f();
    private final Vector3f j2g = new Vector3f();
    private final Vector3f w1g = new Vector3f();
    private final Vector3f w2g = new Vector3f();

    public NearestNeighbourFilter(final int dim_x, final int img_size) {

        _index_dy = dim_x;
        _index_dz = img_size;
    }

    @Override
    public float sample(final Point3f sample_point, final RegularGrid3i volume, final GradientData gradient_field,
            final Vector3f gradient_return) {
        final int x = (int) sample_point.x;
        final int y = (int) sample_point.y;
        final int z = (int) sample_point.z;
        // Truncation picks the cell's lower corner. Each axis then steps up when its fractional
        // part is at least 0.5, so (3.6, 2.2, 1.5) reads voxel (4, 2, 2).
        int index = _index_dz * z + _index_dy * y + x;

        final float w_x = sample_point.x - x;
        if (w_x >= 0.5f) {
            index++;
        }

        final float w_y = sample_point.y - y;
        if (w_y >= 0.5f) {
            index += _index_dy;
        }

        final float w_z = sample_point.z - z;
        if (w_z >= 0.5f) {
            index += _index_dz;
        }
        final float value = volume.get(index);

        // Also interpolate the gradients
        index = _index_dz * z + _index_dy * y + x;
        // Corners are visited as (y, z), (y+1, z), (y+1, z+1) and (y, z+1). Each pair is
        // interpolated along x by w_x, then the results are blended along y and z with
        // Vector3f.interpolate.
        gradient_field.get_interpolated(volume, index, index + 1, w_x, i1g);
        index += _index_dy;
        gradient_field.get_interpolated(volume, index, index + 1, w_x, i2g);
        index += _index_dz;
        gradient_field.get_interpolated(volume, index, index + 1, w_x, j2g);
        index -= _index_dy;
        gradient_field.get_interpolated(volume, index, index + 1, w_x, j1g);

        w1g.interpolate(i1g, i2g, w_y);
        w2g.interpolate(j1g, j2g, w_y);
        gradient_return.interpolate(w1g, w2g, w_z);

        return value;
    }

    @Override
    public int get_filter_radius() {
        return 0;
    }
}
