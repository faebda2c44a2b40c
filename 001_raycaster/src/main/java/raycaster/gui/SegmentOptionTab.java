/*
 * Builds the segmentation options panel, which shows the chosen segment's per-segment state from
 * SegmentService and writes edits back to it. Changing the selection loads that segment's values
 * into the controls and disables them for the all-voxels segment. Opacity, surface rendering and
 * backplane go straight from their listeners to the service. The normal merge mode instead goes
 * through the TransferFunctionTab class option in Settings: a selection change writes the
 * segment's merger into that option, the combo box edits it, and settings_changed copies it back
 * onto the selected segment.
 */
package raycaster.gui;

import gui.JTFSliderDouble;
import gui.SegSelector;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import valnorix.GMPanel;

import main.Segment;

import raycaster.SegmentNormalMerger;

import settings.JEnumOptionComboBox;
import settings.Settings;
import settings.SettingsListener;

/** Segmentation options tab */
public class SegmentOptionTab extends GMPanel implements SettingsListener {
  
  private final SegmentService _segment_service;
  /**
   * A plain SegSelector, so the selection can be null when nothing is selected.
   */
  private final SegSelector _segment_selector;
  private final JTFSliderDouble _surface_opacity_slider;
  private final JCheckBox _surface_rendering_checkbox;
  private final JCheckBox _show_backplane_checkbox;
  private final JEnumOptionComboBox _segment_normal_merge_mode_selector;
  
  /** Constructor */
  SegmentOptionTab(final SegmentService segment_service) {
    _segment_service = segment_service;
    
    // Surface rendering checkbox
    _surface_rendering_checkbox = new JCheckBox();
    _surface_rendering_checkbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // DESELECTED maps to false, so each toggle stores the checkbox's new state.
        final boolean surface_rendering = e.getStateChange() == ItemEvent.SELECTED;
        // The selector field is assigned further down the constructor, but it is read only when an
        // event fires, after construction has finished.
        final Segment selected_segment = _segment_selector.get_selected_segment();
        _segment_service.set_surface_rendering(selected_segment, surface_rendering);
      }
    });

    // Show backplane checkbox
    _show_backplane_checkbox = new JCheckBox();
    _show_backplane_checkbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        final boolean show_backplane = e.getStateChange() == ItemEvent.SELECTED;
        final Segment selected_segment = _segment_selector.get_selected_segment();
        _segment_service.set_show_backplane(selected_segment, show_backplane);
      }
    });

    // Segment selector
    _segment_selector = new SegSelector();
    // Runs on each selection change, loading the new segment's values before choosing whether the
    // controls may be edited.
    _segment_selector.addPropertyChangeListener(
      SegSelector.SEG_SELECTION_CHANGED,
      new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
          // Set check box buttons for the new segment
          set_component_values();           
          // Disable the components in the tab for "all voxels segment"
          Segment selected_segment = _segment_selector.get_selected_segment();
          // An identity check against the shared static instance that SegmentService adds after
          // each clear.
          if(selected_segment == SegmentService.ALL_VOXELS_SEGMENT) {
            disable_components();
          } else {
            enable_components();
          }
        }
        
        private void set_component_values() {
          final Segment selected_segment = _segment_selector.get_selected_segment();
          // With no selection the controls keep their previous values.
          if(null != selected_segment) {
            _surface_opacity_slider.setValue(_segment_service.get_surface_opacity(selected_segment));
            // JCheckBox.setSelected fires this tab's item listeners when the state changes, so the
            // loaded value is written back to the same segment and observers are notified.
            _surface_rendering_checkbox.setSelected(_segment_service.is_surface_rendering(selected_segment));
            _show_backplane_checkbox.setSelected(_segment_service.is_show_backplane(selected_segment));
            Settings.set_class_enum_option(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE, _segment_service.get_segment_normal_merger(selected_segment));
          }
        }
      }
    );

    // Surface opacity slider
    _surface_opacity_slider = new JTFSliderDouble(0.0, 1.0, 0.0);
    _surface_opacity_slider.addPropertyChangeListener(
      JTFSliderDouble.JTF_CHANGE,
      new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent evt) {
          final Segment selected_segment = _segment_selector.get_selected_segment();
          // The slider event carries a Double, which is narrowed to the float that the service
          // stores.
          float opacity = ((Double)evt.getNewValue()).floatValue();
          _segment_service.set_surface_opacity(selected_segment, opacity);
        }
      }
    );
    
    // Bound to the same class option as the write above, so its changes reach the service only
    // through settings_changed.
    _segment_normal_merge_mode_selector =
      new JEnumOptionComboBox(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE);
        
    // Register components to the panel
    add("_segment_selector", _segment_selector);
    // Each name given here is referenced as a ::name:: marker in the layout string below.
    add("_surface_opacity_slider", _surface_opacity_slider);
    add("_segment_normal_merge_mode_selector", _segment_normal_merge_mode_selector);
    add("_surface_rendering_checkbox", _surface_rendering_checkbox);
    add("_show_backplane_checkbox", _show_backplane_checkbox);
    
    // Panel content layout
    set_layout("" +
               "          <table>" +
               "            <tr>" +
               "              <td>::_segment_selector::</td>" +
               "              <td>" +
               "                <table>" +
               "                  <tr>" +
               "                    <td anchor='east'>Seg Normal Merge:</td>" +
               "                    <td anchor='west'>::_segment_normal_merge_mode_selector::</td>" +
               "                  </tr><tr>" +
               "                    <td anchor='east'>Surface opacity:</td>" +
               "                    <td anchor='west'>::_surface_opacity_slider::</td>" +
               "                  </tr><tr>" +
               "                    <td anchor='east'>Render surface only</td>" +
               "                    <td anchor='west'>::_surface_rendering_checkbox::</td>" +
               "                  </tr><tr>" +
               "                    <td anchor='east'>show backplane</td>" +
               "                    <td anchor='west'>::_show_backplane_checkbox::</td>" +
               "                  </tr>" +
               "                </table>" +
               "              </td>" +
               "            </tr>" +
               "          </table>");
    
    // Register settings changes
    Settings.register_class_listener(TransferFunctionTab.class, this);
  }
  
  private void disable_components() {
    set_components_enabled(false);
  }
  
  private void enable_components() {
    set_components_enabled(true);
  }
  
  /**
   * Toggles the four editing controls together; the segment selector itself stays usable so
   * another segment can be chosen.
   */
  private void set_components_enabled(final boolean value) {
    _surface_opacity_slider.setEnabled(value);
    _surface_rendering_checkbox.setEnabled(value);
    _show_backplane_checkbox.setEnabled(value);
    _segment_normal_merge_mode_selector.setEnabled(value);
  }
  
  /** Updates the segment state configuration of the currently selected segment
   */
  public void settings_changed(final Object obj, final String opt_name, final Object opt) {
    // Only the merge mode option is handled; all other TransferFunctionTab options are ignored, as
    // is a change made while no segment is selected.
    if (opt_name == TransferFunctionTab.OPT_SEGMENT_NORMAL_MERGE_MODE) {
      final Segment segment = _segment_selector.get_selected_segment();
      if (null != segment) {
        _segment_service.set_segment_normal_merger(segment, (SegmentNormalMerger) opt);
      }
    }
  }
}
