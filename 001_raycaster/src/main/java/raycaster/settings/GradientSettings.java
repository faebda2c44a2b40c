/*
 * Records which gradient function and which caching method to use, and builds the chosen gradient
 * function for a voxel grid from its x dimension and image size. The caching method is only
 * stored, because new_function does not read it. The no-argument constructor leaves both fields
 * null until the setters run.
 */
package raycaster.settings;

import misc.grid.RegularGrid3i;

import raycaster.gradients.CentralDifferenceFunction;
import raycaster.gradients.GradientFunction;
import raycaster.gradients.RegressionGradients;

public final class GradientSettings {
    private GradientFuncType _type;
    private CachingMethodType _caching_method;

    public enum GradientFuncType {
        CENTRAL_DIFFERENCES, NEUMANN_4D_LINEAR_REGRESSION
    }

    /**
     * Types of ways to retrieve gradients from a voxel cube.
     */
    public enum CachingMethodType {
        PRE_CALC, HASH, ON_THE_FLY
    }

    public GradientSettings(GradientFuncType type,
                            CachingMethodType caching_method) {
        _type = type;
        _caching_method = caching_method;
    }

    public GradientSettings() {
    }

    public GradientFuncType get_type() {
        return _type;
    }

    public CachingMethodType get_caching_method() {
        return _caching_method;
    }

    public GradientFunction new_function(RegularGrid3i voxelCube) {
        // A switch on a null _type throws NullPointerException before default is reached.
        switch (_type) {
            case CENTRAL_DIFFERENCES:
                return new CentralDifferenceFunction(
                        voxelCube.get_dim_x(), voxelCube.get_img_size());
            case NEUMANN_4D_LINEAR_REGRESSION:
                return new RegressionGradients(
                        voxelCube.get_dim_x(), voxelCube.get_img_size());
            // This is only reachable if GradientFuncType gains a constant that has no case here.
            default:
                throw new IllegalStateException(
                        "No function for type " + _type + " found");
        }
    }

    public void set_type(GradientFuncType type) {
        _type = type;
    }

    public void set_caching_method(CachingMethodType cachingMethod) {
        _caching_method = cachingMethod;
    }
}
