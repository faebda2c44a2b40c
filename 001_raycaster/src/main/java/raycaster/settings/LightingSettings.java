/*
 * Holds the lighting coefficients, light direction and gradient settings, with lighting off by
 * default. Turning lighting on also captures the shader chain from the 3D view held by
 * MasterControl, so the two fields change together and the chain is null whenever lighting is off.
 * The getters hand out the stored Vector3f and GradientSettings objects themselves, so changes
 * made to those objects alter these settings.
 */
package raycaster.settings;

import javax.vecmath.Vector3f;

import main.MasterControl;
import main.view3d.Shader;

public final class LightingSettings {
    private boolean _use_lighting = false;
    private Shader _shader_chain = null;

    private float _ambient = 0.8f;
    private float _diffuse = 0.8f;
    private float _specular = 0.8f;
    private float _specular_exponent = 20.0f;
    /**
     * The direction is not normalized here: its length is sqrt(0.25 + 0.25 + 4) ≈ 2.12.
     */
    private Vector3f _light_direction = new Vector3f(0.5f, 0.5f, -2.0f);
    /**
     * Defaults to central differences with hash caching; the test replaces this with regression
     * gradients and pre-calculation.
     */
    private GradientSettings _gradient_settings =
            new GradientSettings(
                    GradientSettings.GradientFuncType.CENTRAL_DIFFERENCES,
                    GradientSettings.CachingMethodType.HASH);

    public boolean get_use_lighting() {
        return _use_lighting;
    }

    public float get_ambient() {
        return _ambient;
    }

    public float get_diffuse() {
        return _diffuse;
    }

    public float get_specular() {
        return _specular;
    }

    public Shader shader_chain() {
        return _shader_chain;
    }

    public float get_specular_exponent() {
        return _specular_exponent;
    }

    public GradientSettings get_gradient_settings() {
        return _gradient_settings;
    }

    public Vector3f get_light_direction() {
        return _light_direction;
    }

    public void set_light_direction(Vector3f light_direction) {
        this._light_direction = light_direction;
    }

    /**
     * Enabling needs a 3D view, because the shader chain is taken from it at this moment; with no
     * view lighting stays off.
     */
    public void set_use_lighting(boolean use_lighting) {
        // Computed before the chain, so the next line dereferences the view only after it was
        // checked non-null.
        _use_lighting = use_lighting && MasterControl.get_v3d() != null;
        _shader_chain = _use_lighting ? MasterControl.get_v3d().get_shader_chain() : null;
    }

    public void set_ambient(float ambient) {
        _ambient = ambient;
    }

    public void set_diffuse(float diffuse) {
        _diffuse = diffuse;
    }

    public void set_specular(float specular) {
        _specular = specular;
    }

    public void set_specular_exponent(float specularExponent) {
        _specular_exponent = specularExponent;
    }

    public void set_gradient_settings(GradientSettings gradientSettings) {
        _gradient_settings = gradientSettings;
    }
}
