/*
 * Combines the colours that several segment transfer functions give at one sample into a single
 * RGBA value, with x, y and z as colour and w as opacity. Each constant implements calculate with
 * its own rule and accumulates into the caller's result in place instead of returning a new
 * colour. Whatever result holds on entry therefore takes part in the merge.
 */
package raycaster;

import javax.vecmath.Color4f;

/**
 * This enumeration provides functions used to merge the segment
 * transfer functions into one.
 * 
 */
public enum SegmentTfMerger {
    /**
     * Produces an opacity-weighted mean of the colours, with the mean of the positive opacities as
     * the output opacity.
     */
    AVERAGE {

        @Override
        public void calculate(final Color4f result, final Color4f[] contributions) {
            // The first pass only sums the positive opacities into result.w, so the second pass
            // can weight each colour by its share of that total. Contributions with w of zero or
            // below are ignored in both passes.
            int numberOfContributions = 0;
            for (final Color4f contribution : contributions) {
                if (contribution.w > 0.0f) {
                    result.w += contribution.w;
                }
            }
            for (final Color4f contribution : contributions) {
                if (contribution.w > 0.0f) {
                    // Example from a zeroed result: opacities 0.2 and 0.6 give a total of 0.8,
                    // scale factors 0.25 and 0.75, and a final w of 0.8 / 2 = 0.4.
                    final float scale_factor = contribution.w
                            / result.w;
                    numberOfContributions++;
                    result.x += contribution.x * scale_factor;
                    result.y += contribution.y * scale_factor;
                    result.z += contribution.z * scale_factor;
                }
            }
            if (numberOfContributions > 0) {
                result.w /= numberOfContributions;
            }
        }
    },
    /**
     * Copies the whole contribution with the greatest opacity above the current result.w; on a tie
     * the earlier one is kept.
     */
    MAX_OPACITY {

        @Override
        public void calculate(final Color4f result, final Color4f[] contributions) {
            for (final Color4f contribution : contributions) {
                if (contribution.w > result.w) {
                    result.set(contribution);
                }
            }
        }
    },
    MAX {

        @Override
        public void calculate(final Color4f result, final Color4f[] contributions) {
            for (final Color4f contribution : contributions) {
                // Colour channels are raised only by a contribution that also raises the opacity,
                // so the colour is the per-channel maximum over that chain, not over every input.
                if (contribution.w > result.w) {
                    result.w = contribution.w;
                    if (result.x < contribution.x) {
                        result.x = contribution.x;
                    }
                    if (result.y < contribution.y) {
                        result.y = contribution.y;
                    }
                    if (result.z < contribution.z) {
                        result.z = contribution.z;
                    }
                }
            }
        }
    },
    SUM {

        @Override
        public void calculate(final Color4f result, final Color4f[] contributions) {
            for (final Color4f contribution : contributions) {
                if (contribution.w > 0.0f) {
                    result.add(contribution);
                }
            }
            // Caps each of the four components at 1 after summing.
            result.clampMax(1.0f);
        }
    },
    MAX_PRIORITY {

        @Override
        public void calculate(final Color4f result, final Color4f[] contributions) {
            // Index 0 is skipped here and serves only as the fallback; the lowest later index with
            // positive opacity wins. An empty array fails at contributions[0].
            for (int i = 1; i < contributions.length; i++) {
                if (contributions[i].w > 0.0f) {
                    result.set(contributions[i]);
                    return;
                }
            }
            // If there is no segment set the first tf is used anyway.
            result.set(contributions[0]);
        }
    };

    public abstract void calculate(Color4f result, Color4f[] contributions);
}
