/*
 * Builds the raycaster's transfer-function tab: a segment selector beside the transfer function
 * panel, with a render method combo box, style chooser, log-opacity checkbox and clear button
 * below, and registers the raycaster options in the global Settings. Picking a segment switches
 * the panel to that segment's transfer function and copies that function's render method into the
 * render method option. get_segment_settings gathers the global options, each segment's transfer
 * function settings and each segment's surface properties from the segment service into one
 * SegmentSettings object. set_segment_settings pushes such an object back into Settings, the panel
 * and the service.
 */
package raycaster.gui;

import gui.SegSelector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;

import misc.messages.YObservable;
import misc.messages.YObserver;
import misc.messages.YObserverWantsAWTThread;

import raycaster.SegmentNormalMerger;
import raycaster.SegmentTfMerger;
import raycaster.renderer.RenderMethod;
import raycaster.settings.SegmentSetting;
import raycaster.settings.SegmentSettings;

import settings.JBoolOptionCheckbox;
import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsOwner;

/**
 * Mother panel of the TransferFunctionPanel including a segment selector and
 * settings specific to the Raycaster
 */
public final class TransferFunctionTab extends GMPanel implements YObserverWantsAWTThread, SettingsOwner {

    /**
     * Global render method option, default LSM_DEFAULT; the combo box edits it, and every segment
     * selection overwrites it.
     */
    public static final String OPT_RENDER_METHOD = Settings.register_enum_opt(
            TransferFunctionTab.class,
            "Render Method",
            "Method used to render voxel data",
            RenderMethod.LSM_DEFAULT);

    /**
     * Chooses the SegmentTfMerger, default AVERAGE; it travels with SegmentSettings in both
     * directions.
     */
    public static final String OPT_SEGMENT_TF_MERGE_MODE = Settings.register_enum_opt(
            TransferFunctionTab.class,
            "Segment TF merge mode",
            "Determines how to merge the different Segment Transfer Functions",
            SegmentTfMerger.AVERAGE);

    /**
     * Default GLOBAL_NORMAL; set_segment_settings overwrites it with the active segment's merger
     * as held by the segment service.
     */
    public static final String OPT_SEGMENT_NORMAL_MERGE_MODE = Settings.register_enum_opt(
            TransferFunctionTab.class,
            "Segment Normal merge mode",
            "Determines how to merge data and segment normals",
            SegmentNormalMerger.GLOBAL_NORMAL);

    public static final String OPT_CONTOUR_THICKNESS = Settings.register_double_opt(
            TransferFunctionTab.class,
            "Contour Thickness",
            "Contour Thickness (in voxel dimension)", 0.0);

    public static final String OPT_USE_TRANSPARENCY = Settings.register_bool_opt(
            TransferFunctionTab.class,
            "Use transparency",
            "Use illustrative transparency",
            false);

    public static final String OPT_CROP_SIZE = Settings.register_int_opt(
            TransferFunctionTab.class,
            "Crop LitSphereMaps",
            "Cuts off specified number of pixels on all four side (use when getting out of " +
            "LSM-Area)", 3);

    public static final String OPT_CONTOUR_COLOR = Settings.register_color_opt(
            TransferFunctionTab.class,
            "Contour color",
            "Sets the contour color (does not work with Style-Contours)",
            new Color(255,255,255));

    /**
     * Stored in every SegmentSettings object: get_segment_settings reads it and
     * set_segment_settings writes it back.
     */
    public static final String OPT_USE_ACCURATE_SURFACE_DETECTION =
              Settings.register_bool_opt(TransferFunctionTab.class,
                                         "Accurate segment surface detection",
                         "Approximates the segment surface more accurately and thus better surface normals",
                                         false);

    /**
     * Source and sink for each segment's surface opacity, surface rendering, backplane and normal
     * merger values.
     */
    private final SegmentService _segment_service;
    /**
     * Supplies the list of segments whose settings are gathered, and the currently active segment.
     */
    private final SegSelectorWithAllVoxelsSegment _segment_selector;
    private final JButton _jb_clear_tf;
    private final StyleChooser _style_chooser;

    /**
     * Toggles the opacity logarithm option of the TransferFunctionPanel.
     */
    private final JBoolOptionCheckbox _jboc_use_log_opacity;

    /**
     * Holds one transfer function per segment and shows the selected one; sized 600x150 in the
     * constructor.
     */
    private final TransferFunctionPanel _tf_panel;
    private final JEnumOptionComboBox _jeocb_render_method_selector;

    /**
     * Package-private; the panel and style chooser come from the caller, and this constructor lays
     * them out together with the controls it creates itself.
     */
    TransferFunctionTab(SegmentService segment_service, TransferFunctionPanel tf_panel, StyleChooser style_chooser) {
        _segment_service = segment_service;

        // Edits OPT_RENDER_METHOD of this class.
        _jeocb_render_method_selector = new JEnumOptionComboBox(TransferFunctionTab.class, OPT_RENDER_METHOD);

        _tf_panel = tf_panel;
        _tf_panel.setPreferredSize(new Dimension(600, 150));

        _segment_selector = new SegSelectorWithAllVoxelsSegment(_segment_service);
        // On each selection change the panel is switched before the option is written, because the
        // render method is read from the panel's now-current transfer function.
        _segment_selector.addPropertyChangeListener(SegSelector.SEG_SELECTION_CHANGED,
                                                    new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                Segment selected_segment = _segment_selector.get_selected_segment();
                _tf_panel.select_transfer_function(selected_segment);
                _tf_panel.repaint();
                // the currently selected segment's render method is used for this panel
                Settings.set_class_enum_option(TransferFunctionTab.class,
                                               TransferFunctionTab.OPT_RENDER_METHOD,
                                               _tf_panel.get_current_transfer_function().
                                                 get_render_method());
            }
        });

        _jb_clear_tf = new JButton("clear");
        _jb_clear_tf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears only the transfer function currently shown, which is the selected
                // segment's.
                _tf_panel.clear_current_transfer_function();
            }
        });
        _style_chooser = style_chooser;
        add(_style_chooser);

        // Edits TransferFunctionPanel's log-opacity option, not one of this class.
        _jboc_use_log_opacity = new JBoolOptionCheckbox(TransferFunctionPanel.class,
                                                        TransferFunctionPanel.OPT_USE_OPACITY_LOG);

        // The string keys given to add are the names that the ::name:: placeholders in the layout
        // below refer to.
        add("_segment_selector", _segment_selector);
        add("_jeocb_render_method_selector", _jeocb_render_method_selector);
        add("_jb_clear_tf", _jb_clear_tf);
        add("_tf_panel", _tf_panel);
        add("_style_chooser", _style_chooser);
        add("_jboc_use_log_opacity", _jboc_use_log_opacity);

        // Two rows: the selector and transfer function panel side by side, then a centred row
        // holding the render method label and combo box, style chooser, log-opacity checkbox and
        // clear button.
        set_layout("<table anchor='west' border='0'>" +
                   "  <tr>" +
                   "    <td fill='horizontal'>" +
                   "      <table>" +
                   "        <tr>" +
                   "          <td fill='both'>::_segment_selector::</td>" +
                   "          <td fill='both'>::_tf_panel::</td>" +
                   "        </tr>" +
                   "      </table>" +
                   "    </td>" +
                   "  </tr>" +
                   "<tr>" +
                   "    <td fill='both'>" +
                   "      <table anchor='center' border='0'>" +
                   "        <tr>" +
                   "          <td anchor='east'>Render Method</td>" +
                   "          <td anchor='west'>::_jeocb_render_method_selector::</td>" +
                   "          <td>::_style_chooser::</td>" +
                   "          <td>::_jboc_use_log_opacity::</td>" +
                   "          <td>::_jb_clear_tf::</td>" +
                   "        </tr>" +
                   "      </table>" +
                   "    </td>" +
                   "  </tr>" +
                   "</table>");

        // Registers for image stack messages, which arrive in update.
        MasterControl.get_is().addObserver(this, "TransferFunctionTab()");

        // Registers this tab as a SettingsOwner; its settings_changed callback does nothing.
        Settings.register_owner(this);
    }

    /**
     * Static: reads the global option, not any segment's transfer function.
     */
    public static RenderMethod get_current_render_method() {
        return (RenderMethod)Settings.get_enum_option(TransferFunctionTab.class,
                                                      OPT_RENDER_METHOD);
    }

    /**
     * Delegates to the panel; this is the function the selection listener last switched to.
     */
    public GuiTransferFunction get_current_transfer_function() {
        return _tf_panel.get_current_transfer_function();
    }

    public GuiTransferFunction get_transfer_function(Segment segment) {
        return _tf_panel.get_transfer_function(segment);
    }

    /**
     * Observers are registered on the panel, not on this tab.
     */
    public void add_transfer_function_observer(YObserver o) {
        _tf_panel.add_transfer_function_observer(o);
    }

    /**
     * Reads the global options first, then adds one SegmentSetting for each segment in the
     * selector list with its transfer function settings. Only afterwards is each entry filled with
     * surface opacity, rendering, backplane and normal merger from the segment service. Returns a
     * new object on each call.
     */
    public final SegmentSettings get_segment_settings() {
        SegmentSettings segment_settings = new SegmentSettings();
        segment_settings.set_use_accurate_surface_detection(
          Settings.get_bool_option(TransferFunctionTab.class,
                                   OPT_USE_ACCURATE_SURFACE_DETECTION));
        segment_settings.set_segment_tf_merge_mode(
          (SegmentTfMerger)Settings.get_enum_option(TransferFunctionTab.class,
                                                    OPT_SEGMENT_TF_MERGE_MODE));
        
        for (Segment segment : _segment_selector.get_segment_list()) {
            // Each listed segment needs a transfer function in the panel, since get_settings is
            // called on the result with no null check.
            segment_settings.add_segment(segment, get_transfer_function(segment).get_settings());
        }
        
        // Iterates the entries just added, so the segments come from the settings object rather
        // than from the selector.
        for (SegmentSetting setting : segment_settings) {
            Segment segment = setting.segment();
            setting.set_segment_normal_merger(_segment_service.get_segment_normal_merger(segment));
            setting.set_surface_opacity(_segment_service.get_surface_opacity(segment));
            setting.set_surface_rendering(_segment_service.is_surface_rendering(segment));
            setting.set_show_backplane(_segment_service.is_show_backplane(segment));
        }
        
        return segment_settings;
    }


    /**
     * Works in the reverse direction: merge mode and surface-detection options go into Settings,
     * transfer functions into the panel, and surface properties into the segment service. Segments
     * with no entry in segment_settings keep their current values.
     */
    public final void set_segment_settings(SegmentSettings segment_settings) {
        Settings.set_class_enum_option(TransferFunctionTab.class,
                                       OPT_SEGMENT_TF_MERGE_MODE,
                                       segment_settings.get_segment_tf_merge_mode());

        // Captured before anything changes; it is used for the normal merge option at the end.
        final Segment active_segment = _segment_selector.get_selected_segment();

        Settings.set_class_bool_option(TransferFunctionTab.class,
                                       OPT_USE_ACCURATE_SURFACE_DETECTION,
                                       segment_settings.get_use_accurate_surface_detection());

        for (SegmentSetting seg_setting : segment_settings) {
            Segment segment = seg_setting.segment();
            _tf_panel.set_transfer_function(segment, seg_setting.get_transfer_function());
        }
        
        // Must run before the final option write, which reads the active segment's merger back
        // from the service.
        for (SegmentSetting setting : segment_settings) {
            Segment segment = setting.segment();
            _segment_service.set_surface_opacity(segment, setting.get_surface_opacity());
            _segment_service.set_segment_normal_merger(segment, setting.get_segment_normal_merger());
            _segment_service.set_surface_rendering(segment, setting.is_surface_rendering());
            _segment_service.set_show_backplane(segment, setting.is_show_backplane());
        }
        
        // The global normal merge option ends up showing the active segment's merger; if the
        // active segment has no entry, the option shows whatever merger the service already held
        // for it.
        Settings.set_class_enum_option(TransferFunctionTab.class,
                                       OPT_SEGMENT_NORMAL_MERGE_MODE,
                                       _segment_service.get_segment_normal_merger(active_segment));
    }

    /**
     * Acts only on the image stack's loading-end message; every other message type is ignored.
     */
    public void update(YObservable o, Message m) {
        if (m._type == ImageStack.M_LOADING_END) {
            ImageStack is = MasterControl.get_is();
            double slope = is.get_slope();
            double intercept = is.get_intercept();
            int w_center = is.get_grey_window_center();
            int w_width = is.get_grey_window_width();
            // Converts the window centre from rescaled values to raw voxel values by inverting
            // value = raw*slope + intercept; for example centre 40, intercept -1024 and slope 1
            // give 1064.
            int real_center = (int)(((double)w_center-intercept) / slope);
            // Half the window width on each side, clamped to 0..range-1; with width 400 and a
            // range of 4096 the example gives 864 to 1264.
            int real_min = real_center - (w_width/2);
            if (real_min < 0) real_min = 0;
            if (real_min > is.get_voxel_value_range()-1) real_min = is.get_voxel_value_range()-1;
            int real_max = real_center + (w_width/2);
            if (real_max < 0) real_max = 0;
            if (real_max > is.get_voxel_value_range()-1) real_max = is.get_voxel_value_range()-1;
        }
    }
    
    /**
     * Settings changes need no reaction here.
     */
    public void settings_changed(Object obj, String opt, Object action) { }
    public String get_name()                                {return "TransferFunctionTab";}
}
