/*
 * A plain holder for the render settings that are meant to be stored. It mirrors RenderSettings
 * but keeps both colours as Color3f and has no temporary settings and no constructor logic. It
 * only stores what its setters receive; no conversion to or from RenderSettings appears here.
 * Unlike in RenderSettings, its fields start at Java defaults.
 */
package raycaster.settings;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;

public final class SaveableRenderSettings {
    /**
     * Null until set_render_info runs; the same holds for every reference field here.
     */
    private RenderInfo _render_info;
    private SegmentSettings _segment_settings;
    private LightingSettings _lighting_settings;
    /**
     * Width and height start at 0, not the 512 that RenderSettings uses.
     */
    private int _width;
    private int _height;
    private float _sampling_rate;
    private float _ray_termination;
    private int _thread_count;
    /**
     * Starts false, whereas RenderSettings starts with the octree on.
     */
    private boolean _use_octree;
    /**
     * Color3f has three float components, where RenderSettings keeps a java.awt.Color.
     */
    private Color3f _background_color;
    /**
     * Color3f has three components only, so the alpha of RenderSettings' Color4f contour colour
     * has no slot here.
     */
    private Color3f _contour_color;
    private boolean _use_transparency;
    private float _contour_thickness;
    private FilterSettings _filter_settings;
    /**
     * Transforms are held by reference, so changes to the passed Transform3D objects show through
     * the getters.
     */
    private Transform3D _light_transform;
    private Transform3D _view_transform;
    private Transform3D _world_transform;

    /**
     * Leaves every field at its default, and callers fill it through the setters.
     */
    public SaveableRenderSettings() {

    }

    public float get_contour_thickness() {
        return _contour_thickness;
    }

    public int get_height() {
        return _height;
    }

    public float get_ray_termination() {
        return _ray_termination;
    }

    public float get_sampling_rate() {
        return _sampling_rate;
    }

    public int get_thread_count() {
        return _thread_count;
    }

    public int get_width() {
        return _width;
    }

    public boolean is_use_octree() {
        return _use_octree;
    }

    public boolean is_use_transparency() {
        return _use_transparency;
    }

    public void set_background_color(Color3f backgroundColor) {
        _background_color = backgroundColor;
    }

    public void set_contour_thickness(float contourThickness) {
        _contour_thickness = contourThickness;
    }

    public void set_height(int height) {
        _height = height;
    }

    public void set_light_transform(Transform3D lightTransform) {
        _light_transform = lightTransform;
    }

    public void set_ray_termination(float rayTermination) {
        _ray_termination = rayTermination;
    }

    public void set_sampling_rate(float samplingRate) {
        _sampling_rate = samplingRate;
    }

    public void set_thread_count(int threadCount) {
        _thread_count = threadCount;
    }

    public void set_use_octree(boolean useOctree) {
        _use_octree = useOctree;
    }

    public void set_use_transparency(boolean useTransparency) {
        _use_transparency = useTransparency;
    }

    public void set_view_transform(Transform3D viewTransform) {
        _view_transform = viewTransform;
    }

    public void set_width(int width) {
        _width = width;
    }

    public void set_world_transform(Transform3D worldTransform) {
        _world_transform = worldTransform;
    }

    public void set_render_info(RenderInfo renderInfo) {
        _render_info = renderInfo;
    }

    public void set_segment_settings(SegmentSettings segment_settings) {
        _segment_settings = segment_settings;
    }

    /**
     * The parameter shadows the field, so this. is required; without it the assignment would
     * change nothing.
     */
    public void set_contour_color(Color3f _contour_color) {
        this._contour_color = _contour_color;
    }

    public Color3f get_background_color() {
        return _background_color;
    }

    public Color3f get_contour_color() {
        return _contour_color;
    }

    public RenderInfo get_render_info() {
        return _render_info;
    }

    public Transform3D get_light_transform() {
        return _light_transform;
    }

    public Transform3D get_view_transform() {
        return _view_transform;
    }

    public Transform3D get_world_transform() {
        return _world_transform;
    }

    public SegmentSettings get_segment_settings() {
        return _segment_settings;
    }

    public LightingSettings get_lighting_settings() {
        return _lighting_settings;
    }

    public void set_lighting_settings(LightingSettings lightingSettings) {
        _lighting_settings = lightingSettings;
    }

    /**
     * The same shadowing as in set_contour_color applies here, and this. picks the field.
     */
    public void set_filter_settings(FilterSettings _filter_settings) {
        this._filter_settings = _filter_settings;
    }

    public FilterSettings get_filter_settings() {
        return _filter_settings;
    }
}
