/*
 * Reconstructs a volume value and its gradient at an arbitrary point with a separable cubic kernel
 * over the 4x4x4 voxels around it. The constructor turns the b and c parameters into polynomial
 * coefficients and precomputes the 64 index offsets from the neighbourhood's corner. sample then
 * fills one weight array per axis and sums the voxel values x-fastest, then along y and then z. In
 * the same loops the gradient field adds matching weighted gradients into parallel vectors. The
 * weight arrays and accumulator vectors are instance fields that are overwritten on each call.
 */
package raycaster.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.gradients.GradientData;

/**
 * A cubic reconstruction filter
 * 
 * 
 */

public class CubicFilter implements ReconstructionFilter {
    /**
     * The coefficients are six times the Mitchell–Netravali BC-spline polynomials, so the three
     * axes multiply the sum by 216, and this factor undoes that.
     */
    private static final float NORMALIZATION = 1f / 216f;

    private final float _inner_3;
    private final float _inner_2;
    private final float _inner_0;
    private final float _outer_3;
    private final float _outer_2;
    private final float _outer_1;
    private final float _outer_0;

    /**
     * Offsets follow the same x-fastest order as k in sample, so entry k is the voxel at (cx, cy,
     * cz) relative to index_base.
     */
    private final int[] _index_offset = new int[4 * 4 * 4];
    private int _index_dy = 0;
    private int _index_dz = 0;

    private final int _max_voxel_value;

    public CubicFilter(final float b, final float c, final int dim_x,
            final int img_size, final int max_voxel_value) {
        // 12 - 9b - 6c
        _inner_3 = 12 - 9 * b - 6 * c;
        // -18 + 12b + 6c
        _inner_2 = -18 + 12 * b + 6 * c;
        // 6 - 2b
        _inner_0 = 6 - 2 * b;
        // -b - 6c
        _outer_3 = -b - 6 * c;
        // 6b + 30c
        _outer_2 = 6 * b + 30 * c;
        // - 12b - 48c
        _outer_1 = -12 * b - 48 * c;
        // 8b + 24c
        _outer_0 = 8 * b + 24 * c;

        _index_dy = dim_x;
        _index_dz = img_size;

        for (int z = 0; z < 4; z++) {
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    _index_offset[x + 4 * y + 16 * z] = x + y * _index_dy + z * _index_dz;
                }
            }
        }
        _max_voxel_value = max_voxel_value;
    }

    /**
     * Meant for non-negative distances below 2. Both pieces equal b at x = 1 and the outer piece
     * is 0 at x = 2, so the kernel is continuous at the joins.
     */
    public float h(final float x) {
        return x < 1 ? h_inner(x) : h_outer(x);
    }

    public float h_outer(final float x) {
        return ((_outer_3 * x + _outer_2) * x + _outer_1) * x + _outer_0;
    }

    public float h_inner(final float x) {
        return (_inner_3 * x + _inner_2) * x * x + _inner_0;
    }

    // TODO Instead of calculating hx, hy, hz only one of these arrays is
    // necessary if the sample point and the container are set into one
    // object for all three dimensions (e.g. Vector d).
    // For this the index_base is also important.
    private void pre_calc(final float[] h_store, final float p, final float i) {
        // With i = (int) p - 1, the four distances fall in [1, 2), [0, 1), (0, 1] and (1, 2]. For
        // example, p = 5.25 and i = 4 give 1.25, 0.25, 0.75 and 1.75 as the weights for voxels 4
        // to 7.
        h_store[0] = h_outer(p - i);
        h_store[1] = h_inner(p - (i + 1));
        h_store[2] = h_inner((i + 2) - p);
        h_store[3] = h_outer((i + 3) - p);
    }

    private final float[] hx = new float[4];
    private final float[] hy = new float[4];
    private final float[] hz = new float[4];
    private final Vector3f sum_gradient = new Vector3f();
    private final Vector3f sum_x_gradient = new Vector3f();
    private final Vector3f sum_y_gradient = new Vector3f();


    @Override
    public float sample(final Point3f p, final RegularGrid3i volume, final GradientData gradient_field,
            final Vector3f gradient_return) {
        final int ix = (int) p.x - 1;
        final int iy = (int) p.y - 1;
        final int iz = (int) p.z - 1;
        // The neighbourhood starts one voxel below the sample's cell and reaches two voxels above
        // it, so the volume must hold those voxels around the point.
        final int index_base = ix + iy * _index_dy + iz * _index_dz;

        pre_calc(hx, p.x, ix);
        pre_calc(hy, p.y, iy);
        pre_calc(hz, p.z, iz);

        float sum = 0;
        sum_gradient.set(0, 0, 0);
        int k = 0;

        for (int cz = 0; cz < 4; cz++) {
            float sum_y = 0;
            sum_y_gradient.set(0, 0, 0);

            for (int cy = 0; cy < 4; cy++) {
                float sum_x = 0;
                sum_x_gradient.set(0, 0, 0);

                for (int cx = 0; cx < 4; cx++) {
                    final int index = index_base + _index_offset[k];
                    sum_x += volume.get(index) * hx[cx];
                    gradient_field.add_scaled(volume, sum_x_gradient, index, hx[cx]);
                    k++;
                }
                sum_y += sum_x * hy[cy];
                add_scaled(sum_y_gradient, sum_x_gradient, hy[cy]);
            }
            sum += sum_y * hz[cz];
            add_scaled(sum_gradient, sum_y_gradient, hz[cz]);
        }
        // Only the value is clamped to [0, _max_voxel_value]. The weights can be negative for some
        // b and c, which can push the sum out of range; the gradient is returned unclamped.
        sum *= NORMALIZATION;

        gradient_return.scale(NORMALIZATION, sum_gradient);

        if (sum < 0) {
            return 0;
        } else if (sum > _max_voxel_value) {
            return _max_voxel_value;
        }
        return sum;
    }

    private void add_scaled(final Vector3f t1, final Vector3f t2, final float s) {
        t1.x += s * t2.x;
        t1.y += s * t2.y;
        t1.z += s * t2.z;
    }

    @Override
    public int get_filter_radius() {
        // Matches the footprint, which extends two voxels from the sample's cell.
        return 2;
    }

}
