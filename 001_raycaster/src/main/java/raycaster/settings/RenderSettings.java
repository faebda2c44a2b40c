/*
 * Gathers everything one render needs: output size, sampling and ray termination values, thread
 * count, octree use, colours, transparency and contour options, the reconstruction filter, light,
 * view and world transforms, segment and lighting settings, and a RenderInfo describing the source
 * data. The no-argument constructor copies that data description from MasterControl's current
 * image stack when there is one, and reads the DICOM identifier from the first slice.
 * RenderSettingsIO writes and reads instances through Betwixt, which works from this class's
 * getters and setters.
 */
package raycaster.settings;

import java.awt.Color;
import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;

import main.ImageStack;
import main.MasterControl;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;

public final class RenderSettings {
    // the tag '(0008,0018)' is the dicom file identifier
    private static final int ID_TAG = 0x00080018;
    /**
     * Null after the no-argument constructor; only the two-argument constructor or the setter
     * assigns it, and the same holds for the lighting settings.
     */
    private SegmentSettings _segment_settings;
    private LightingSettings _lighting_settings;
    private int _width = 512;
    private int _height = 512;
    private float _sampling_rate = 1.f;
    private float _ray_termination = 0.005f;
    private int _thread_count = 4;
    private boolean _use_octree = true;
    private Color _background_color = new Color(0, 0, 0);  // black
    /**
     * The default contour colour has all four components, alpha included, at zero.
     */
    private Color4f _contour_color = new Color4f(0, 0, 0, 0);
    private boolean _use_transparency = false;
    private float _contour_thickness = 0.f;
    /**
     * Starts with the trilinear default from FilterSettings.
     */
    private FilterSettings _filter_settings
            = FilterSettings.get_default_settings();
    private Transform3D _light_transform = new Transform3D();
    private Transform3D _view_transform = new Transform3D();
    private Transform3D _world_transform = new Transform3D();
    /**
     * Final with no setter, so each RenderSettings keeps the same TmpRenderSettings for its whole
     * life.
     */
    private final TmpRenderSettings _tmp_settings
            = new TmpRenderSettings();
    /**
     * The constructor fills this default instance; set_render_info replaces it wholesale.
     */
    private RenderInfo _render_info = new RenderInfo();

    public RenderSettings() {
        ImageStack is = MasterControl.get_is();
        // With no image stack loaded, RenderInfo keeps its own defaults and no identifier is set.
        if (is != null) {
            _render_info.set_source_path(is.get_dir_name());
            _render_info.set_slice_count(is.get_dim_z());
            _render_info.set_slice_height(is.get_dim_y());
            _render_info.set_slice_width(is.get_dim_x());
            // Image depth and maximum voxel value both take the voxel value range.
            _render_info.set_image_depth(is.get_voxel_value_range());
            _render_info.set_max_voxel_value(is.get_voxel_value_range());
            DiFile df = is.get_dicom_file(0);
            // A missing first DICOM file is treated like one with no data elements, so the
            // identifier falls back to "unknown".
            HashMap<Integer, DiDataElement> data_elements =
                    df == null ? new HashMap<Integer, DiDataElement>() : df.get_data_elements();
            DiDataElement de = data_elements.get(ID_TAG);
            if (de != null) {
                _render_info.set_dicom_identifier(de.get_value_as_string());
            }else{
                _render_info.set_dicom_identifier("unknown");    
            }
        }
    }

    public RenderSettings(SegmentSettings segment_settings, LightingSettings lighting_settings) {
        // Runs the no-argument constructor first, so the render info is filled before the two
        // settings are attached.
        this();
        _segment_settings = segment_settings;
        _lighting_settings = lighting_settings;
    }

    public SegmentSettings get_segment_settings() {
        return _segment_settings;
    }

    public void set_segment_settings(SegmentSettings segmentSettings) {
        _segment_settings = segmentSettings;
    }

    public LightingSettings get_lighting_settings() {
        return _lighting_settings;
    }

    public void set_lighting_settings(LightingSettings lightingSettings) {
        _lighting_settings = lightingSettings;
    }

    public int get_width() {
        return _width;
    }

    public void set_width(int width) {
        _width = width;
    }

    public int get_height() {
        return _height;
    }

    public void set_height(int height) {
        _height = height;
    }

    public float get_sampling_rate() {
        return _sampling_rate;
    }

    public void set_sampling_rate(float samplingRate) {
        _sampling_rate = samplingRate;
    }

    public int get_thread_count() {
        return _thread_count;
    }

    public void set_thread_count(int threadCount) {
        _thread_count = threadCount;
    }

    public boolean is_use_octree() {
        return _use_octree;
    }

    public void set_use_octree(boolean useOctree) {
        _use_octree = useOctree;
    }

    public Color get_background_color() {
        return _background_color;
    }

    public void set_background_color(Color backgroundColor) {
        _background_color = backgroundColor;
    }

    public boolean is_use_transparency() {
        return _use_transparency;
    }

    public void set_use_transparency(boolean useTransparency) {
        _use_transparency = useTransparency;
    }

    public float get_contour_thickness() {
        return _contour_thickness;
    }

    public void set_contour_thickness(float contourThickness) {
        _contour_thickness = contourThickness;
    }

    public FilterSettings get_filter_settings() {
        return _filter_settings;
    }

    public void set_filter_settings(FilterSettings filterSettings) {
        _filter_settings = filterSettings;
    }

    public Transform3D get_light_transform() {
        return _light_transform;
    }

    /**
     * Transforms are stored by reference, not copied, so later changes to the passed Transform3D
     * show here.
     */
    public void set_light_transform(Transform3D lightTransform) {
        _light_transform = lightTransform;
    }

    public Transform3D get_view_transform() {
        return _view_transform;
    }

    public void set_view_transform(Transform3D viewTransform) {
        _view_transform = viewTransform;
    }

    public Transform3D get_world_transform() {
        return _world_transform;
    }

    public void set_world_transform(Transform3D worldTransform) {
        _world_transform = worldTransform;
    }

    /**
     * There is no setter, so callers change this object through the getter.
     */
    public TmpRenderSettings get_tmp_settings() {
        return _tmp_settings;
    }

    public float get_ray_termination() {
        return _ray_termination;
    }

    public void set_ray_termination(float rayTermination) {
        _ray_termination = rayTermination;
    }

    /**
     * The parameter shadows the field, so this. is needed to assign it.
     */
    public void set_contour_color(Color4f _contour_color) {
        this._contour_color = _contour_color;
    }

    public Color4f get_contour_color() {
        return _contour_color;
    }

    public RenderInfo get_render_info() {
        return _render_info;
    }

    public void set_render_info(RenderInfo renderInfo) {
        _render_info = renderInfo;
    }



}
