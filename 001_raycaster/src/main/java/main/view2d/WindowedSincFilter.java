package main.view2d;

/**
 * Resamples packed ARGB int pixels with a separable Hann-windowed sinc kernel. Its support is
 * _width pixels on each side of the sample point.
 */
public class WindowedSincFilter implements Filter
{

    public WindowedSincFilter( int w )
    {
        _width      = w;
        // Scales x so that cos(x * pi / w) goes from 1 at x = 0 to -1 at |x| = w. The window 1 +
        // cos therefore falls to zero at the support edge. For w = 4, the step is pi/4 per pixel.
        _pi_div_xm   = (float)( Math.PI / w );
        // The sinc argument reaches 4 radians at |x| = w. For w = 4, that is 1 radian per pixel.
        _four_div_xm = 4 / (float) w;
        // Scratch row for one horizontal kernel pass. The loops cover ix-w+1 up to ix+w+1
        // exclusive, which is at most 2w entries.
        _x_kernel   = new float[ 2 * w + 3];
    }

    /**
     * At x = 0 this returns the limit 1, so the sinc never evaluates 0/0 to NaN.
     */
    private static float sinc( float x )
    {
        return x == 0
            ? 1
            : (float) Math.sin( x ) / x;
    }

    // Hann-windowed sinc kernel.
    private float kernel( float x )
    {
        return (1 + (float) Math.cos( x * _pi_div_xm )) * sinc( x * _four_div_xm );
    }

    // Trivial bounds-checks.
    @Override
    public int safe_max_x() { return 0; }
    @Override
    public int safe_max_y() { return 0; }
    @Override
    public int safe_min_x() { return 0; }
    @Override
    public int safe_min_y() { return 0; }
    @Override
    public int sample( float px, float py, int data[], int lineWidth ) { return sample_unsafe( px, py, data, lineWidth); }


    // no-alpha version -- ignores the alpha channel and always returns an opaque pixel.
    @Override
    public int sample_noAlpha( float px, float py, int data[], int width )
    {
        int ix = (int) px;
        int iy = (int) py;

        // Assumes data holds whole rows. A width of 0 throws ArithmeticException here.
        int height = data.length / width;

        // Determine the support area of the filter.
        final int y_start = (iy - _width + 1 < 0) ? 0 : iy - _width + 1;
        // The end bounds are exclusive in the loops below.
        final int y_end   = (iy + _width + 1 > height) ? height : iy + _width + 1;
        final int x_start = (ix - _width + 1 < 0) ? 0 : ix - _width + 1;
        final int x_end   = (ix + _width + 1 > width ) ? width : ix + _width + 1;

        float asum = 0, rsum = 0, gsum = 0, bsum = 0;

        // compute the kernel array once
        for( int x = x_start, i = 0; x < x_end; x++, i++ )
        {
            // _x_kernel is shared per instance, so one filter must not sample from two threads at
            // once.
            _x_kernel[i] = kernel( px - (float) x );
        }

        // loop over the region
        for( int y = y_start; y < y_end; y++ )
        {
            int offset = y * width;
            float kernel_y = kernel( py - ( (float) y ) );

            for (int x = x_start, i = 0; x < x_end; x++, i++){
                int value = data[ x + offset ];

                // compute the final value for the kernel
                float kernel_x = _x_kernel[i];
                // The 2D weight is the product of the two 1D kernels, so the x part is computed
                // once per call.
                float alpha = kernel_x * kernel_y;

                // add the components
                asum += alpha;
                rsum += ((value >> 16 ) & 0xff) * alpha;
                gsum += ((value >> 8  ) & 0xff) * alpha;
                bsum += ((value       ) & 0xff) * alpha;
            }
        }

        // normalize and return result
        if( asum == 0 )
        {
            // With no accumulated weight, this returns 0 instead of dividing by zero.
            return 0;
        }
        else
        {
            // Dividing by the summed weight normalises the kernel. Negative sinc lobes can still
            // push channels outside 0..255, which is why each channel goes through clamp.
            float iasum = 1 / asum;
            int r = clamp( rsum * iasum );
            int g = clamp( gsum * iasum );
            int b = clamp( bsum * iasum );
            return ( 0xff000000 | (r << 16) | (g << 8) | b );
        }
    }

    @Override
    public int sample_unsafe( float px, float py, int data[], int width )
    {
        int ix = (int) px;
        int iy = (int) py;

        int height = data.length / width;

        // Determine the support area of the filter.
        final int y_start = (iy - _width + 1 < 0) ? 0 : iy - _width + 1;
        final int y_end   = (iy + _width + 1 > height) ? height : iy + _width + 1;
        final int x_start = (ix - _width + 1 < 0) ? 0 : ix - _width + 1;
        final int x_end   = (ix + _width + 1 > width ) ? width : ix + _width + 1;

        float asum = 0, rsum = 0, gsum = 0, bsum = 0, fsum = 0;
        // fsum collects the total kernel weight, used to scale the resulting alpha.
        // This is only an approximation.

        // compute the kernel array once
        for( int x = x_start, i = 0; x < x_end; x++, i++ )
        {
            _x_kernel[i] = kernel( px - (float) x );
        }

        // loop over the region
        for( int y = y_start; y < y_end; y++ )
        {
            int offset = y * width;
            float kernel_y = kernel( py - ( (float) y ) );

            for (int x = x_start, i = 0; x < x_end; x++, i++){
                int value = data[ x + offset ];

                // compute the final value for the kernel
                float alpha = (value >> 24 ) & 0xff;
                float kernel_x = _x_kernel[i];
                float factor = kernel_x * kernel_y;

                fsum += factor;

                if (alpha != 0) {
                    // Each pixel's coverage (alpha/255) scales its weight, so fully transparent
                    // pixels add nothing to r, g or b.
                    alpha *= factor / 255f;

                    // add the components
                    asum += alpha;
                    rsum += ((value >> 16 ) & 0xff) * alpha;
                    gsum += ((value >> 8  ) & 0xff) * alpha;
                    bsum += ((value       ) & 0xff) * alpha;
                }
            }
        }

        // normalize and return result
        if( asum == 0 )
        {
            return 0;
        }
        else
        {
            float iasum = 1 / asum;
            // Alpha is the coverage-weighted share of the total kernel weight. If half the weight
            // falls on opaque pixels and half on alpha 0, a is about 127.
            int a = clamp( 255f * asum / fsum);
            int r = clamp( rsum * iasum );
            int g = clamp( gsum * iasum );
            int b = clamp( bsum * iasum );
            return ( (a << 24) | (r << 16) | (g << 8) | b );
        }
    }

    private static int clamp (float f)
    {
        // The cast truncates toward zero, and the result is then limited to 0..255.
        int r = (int) f;
        if (r < 0){
            return 0;
        }

        return r > 255 ? 255 : r;
    }

    /*
	 * How large is the support region of the filter.
	 */
    private final int _width;

    /*
     * Precomputed constants for kernel evaluation.
     * */
    private final float _pi_div_xm;
    private final float _four_div_xm;

    /*
     * Keep the kernels around so each inner loop doesn't have to compute them.
     */
    private final float _x_kernel[];
}
