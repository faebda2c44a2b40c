package raycaster.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

import raycaster.gradients.GradientData;

/**
 * A reconstruction filter which interpolates using a (2)-lobed sinc filter.
 * 
 * 
 */

public class SincFilter implements ReconstructionFilter {

    /**
     * Both derive from a filter width of 2. pi/2 scales the cosine window, and 4/2 = 2 scales the
     * sinc argument.
     */
    private final double _pi_div_xm;
    private final double _four_div_xm;


    private final int[] _index_offset = new int[4 * 4 * 4];
    private int _index_dy = 0;
    private int _index_dz = 0;

    private final int _max_voxel_value;

    /**
     * Create the filter.
     * 
     * @param dim_x
     *            Index step from one row of the volume to the next.
     * @param img_size
     *            Index step from one slice of the volume to the next.
     * @param max_voxel_value
     *            Maximal expected output value.
     */

    public SincFilter(final int dim_x, final int img_size, final int max_voxel_value) {
        _index_dy = dim_x;
        _index_dz = img_size;

        final int filter_width = 2;
        
        _pi_div_xm = Math.PI / filter_width;
        _four_div_xm = 4.0 / filter_width;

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
     * h(x) = (1 + cos(pi x / 2)) * sin(2x) / (2x), so h(0) = 2 and h(2) = 0. Both factors are
     * even, so a negative x gives the same weight.
     */
    public float h(final float x) {
        return (float) ((1 + Math.cos(x * _pi_div_xm)) * sinc(x * _four_div_xm));
    }

    /**
     * Unnormalized sinc function.
     *
     * @param x A value to calculate the sinc function of.
     * @return The value of the sinc function.
     */
    private double sinc(final double x) {
        // Avoids 0/0 when a tap lies exactly on the sample point; 1 is the limit there.
        if (x == 0) {
            return 1.0;
        }
        return Math.sin(x) / x;
    }

    // TODO Instead of calculating hx, hy, hz only one of these arrays is
    // necessary if the sample point and the container are set into one
    // object for all three dimensions (e.g. Vector k).
    // For this the index_base is also important.
    private void pre_calc(final float[] h_store, final float p, final float i) {
        // Same tap distances as the cubic filter: with i = floor(p) - 1 they fall in 1..2, 0..1,
        // 0..1 and 1..2.
        h_store[0] = h(p - i);
        h_store[1] = h(p - (i + 1));
        h_store[2] = h((i + 2) - p);
        h_store[3] = h((i + 3) - p);
    }

    private final float[] hx = new float[4];
    private final float[] hy = new float[4];
    private final float[] hz = new float[4];
    /**
     * Scratch state reused by every call; one instance must not be shared across threads.
     */
    private final Vector3f sum_gradient = new Vector3f();
    private final Vector3f sum_x_gradient = new Vector3f();
    private final Vector3f sum_y_gradient = new Vector3f();


    @Override
    public float sample(final Point3f sample_point, final RegularGrid3i volume, final GradientData gradient_field,
            final Vector3f gradient_return) {
        // The cast truncates, which is floor only for nonnegative coordinates. The 4x4x4 block
        // from floor-1 to floor+2 must lie inside the volume.
        final int ix = (int) sample_point.x - 1;
        final int iy = (int) sample_point.y - 1;
        final int iz = (int) sample_point.z - 1;

        final int index_base = ix + iy * _index_dy + iz * _index_dz;

        pre_calc(hx, sample_point.x, ix);
        pre_calc(hy, sample_point.y, iy);
        pre_calc(hz, sample_point.z, iz);

        float sum = 0;
        sum_gradient.set(0, 0, 0);
        // The weights do not sum to 1 (h(0) alone is 2), so the value and gradient are divided by
        // the summed products of all 64 weights.
        float norm = 0;
        int k = 0;

        for (int cz = 0; cz < 4; cz++) {
            float sum_y = 0;
            sum_y_gradient.set(0, 0, 0);
            float norm_y = 0;

            for (int cy = 0; cy < 4; cy++) {
                float sum_x = 0;
                sum_x_gradient.set(0, 0, 0);
                float norm_x = 0;

                for (int cx = 0; cx < 4; cx++) {
                    final int index = index_base + _index_offset[k];
                    sum_x += volume.get(index) * hx[cx];
                    gradient_field.add_scaled(volume, sum_x_gradient, index, hx[cx]);
                    norm_x += hx[cx];
                    k++;
                }
                sum_y += sum_x * hy[cy];
                add_scaled(sum_y_gradient, sum_x_gradient, hy[cy]);
                norm_y += norm_x * hy[cy];
            }
            sum += sum_y * hz[cz];
            add_scaled(sum_gradient, sum_y_gradient, hz[cz]);
            norm += norm_y * hz[cz];
        }
        // This is (sum hx)(sum hy)(sum hz), because the kernel is separable.
        norm = 1 / norm;

        sum *= norm;
        gradient_return.scale(norm, sum_gradient);


        // sin(2x) turns negative past x of about 1.57, so negative weights can push the value
        // outside 0..max_voxel_value.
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
        return 2;
    }

}
