/*
 * Selects and builds the reconstruction filter used to sample a voxel grid. Each concrete nested
 * subclass pairs one Type constant, returned by get_type, with a new_filter that builds its filter
 * from the grid's x dimension and image size. Cubic and sinc filters also receive the maximum
 * voxel value, which the other two ignore. Only the cubic variant carries parameters, B and C.
 * Trilinear is the default, and every call to new_filter creates a new filter object.
 */
package raycaster.settings;

import misc.grid.RegularGrid3i;

import raycaster.filter.CubicFilter;
import raycaster.filter.NearestNeighbourFilter;
import raycaster.filter.ReconstructionFilter;
import raycaster.filter.SincFilter;
import raycaster.filter.TrilinearFilter;

public abstract class FilterSettings {
    public enum Type {TRILINEAR, CUBIC, SINC, NEARESTNEIGHBOUR}

    /**
     * Returns a new trilinear instance on each call; that class has no state of its own.
     */
    public static final FilterSettings get_default_settings() {
        return new TrilinearFilterSettings();
    }

    public abstract FilterSettings.Type get_type();

    /**
     * Implementations may ignore max_voxel_value, and the nearest-neighbour and trilinear ones do.
     */
    public abstract ReconstructionFilter new_filter(RegularGrid3i vc,
                                                    int max_voxel_value);

    public static final class NearestNeighbourFilterSettings extends FilterSettings {

        @Override
        public final ReconstructionFilter new_filter(RegularGrid3i vc,
                                                     int max_voxel_value) {
            return new NearestNeighbourFilter(vc.get_dim_x(),
                    vc.get_img_size());
        }

        @Override
        public FilterSettings.Type get_type() {
            return FilterSettings.Type.NEARESTNEIGHBOUR;
        }
    }

    public static final class TrilinearFilterSettings extends FilterSettings {

        @Override
        public final ReconstructionFilter new_filter(RegularGrid3i vc,
                                                     int max_voxel_value) {
            return new TrilinearFilter(vc.get_dim_x(), vc.get_img_size());
        }

        @Override
        public FilterSettings.Type get_type() {
            return Type.TRILINEAR;
        }
    }

    public static final class CubicFilterSettings extends FilterSettings {
        private final double _b;
        private final double _c;

        public CubicFilterSettings(double b, double c) {
            this._b = b;
            this._c = c;
        }

        public double get_b() {
            return _b;
        }

        public double get_c() {
            return _c;
        }

        @Override
        public final ReconstructionFilter new_filter(RegularGrid3i vc,
                                                     int max_voxel_value) {
            // B and C are kept as double but narrowed to float here, so 0.5 arrives unchanged
            // while a double such as 0.1 becomes its nearest float.
            return new CubicFilter((float) _b, (float) _c, vc.get_dim_x(),
                    vc.get_img_size(), max_voxel_value);
        }

        @Override
        public FilterSettings.Type get_type() {
            return Type.CUBIC;
        }
    }

    public static final class SincFilterSettings extends FilterSettings {

        @Override
        public final ReconstructionFilter new_filter(RegularGrid3i vc,
                                                     int max_voxel_value) {
            return new SincFilter(vc.get_dim_x(), vc.get_img_size(),
                    max_voxel_value);
        }

        @Override
        public FilterSettings.Type get_type() {
            return FilterSettings.Type.SINC;
        }
    }
}
