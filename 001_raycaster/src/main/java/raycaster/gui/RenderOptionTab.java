/*
 * Gathers miscellaneous raycasting options on one GMPanel. Sampling rate, ray termination, octree
 * use, segment merge mode and accurate surface detection are widgets bound directly to options of
 * the tool instance or of TransferFunctionTab, so this class never reads them. The reconstruction
 * filter is the one piece of local state: a combo box plus cubic B and C fields.
 * get_filter_settings turns them into a FilterSettings object and set_filter_settings restores
 * them from one, with the combo index as the shared key.
 */
package raycaster.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

import valnorix.GMPanel;

import main.tools.ToolRayCasting;

import raycaster.settings.FilterSettings;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

/**
 * Holds GUI components that do not belong into any other category such as
 * empty space skipping, sampling rate, interpolation method and similar options.
 */
public final class RenderOptionTab extends GMPanel {

	private final JDoubleOptionTFSlider _jtf_sampling_rate;
	private final JDoubleOptionTextfield _jdtf_early_term;
	private final JBoolOptionCheckbox _jboc_use_octree;
	private final JComboBox _filter_selector;
	private final JFormattedTextField _cubic_b;
	private final JFormattedTextField _cubic_c;
	private final JEnumOptionComboBox _merge_mode_selector;

	RenderOptionTab(ToolRayCasting tool_instance) {
		_jtf_sampling_rate = new JDoubleOptionTFSlider(tool_instance, ToolRayCasting.OPT_SAMPLING_RATE, 0.5, 10);
		_jdtf_early_term = new JDoubleOptionTextfield(tool_instance, ToolRayCasting.OPT_RAY_TERM, 8);
		_jboc_use_octree = new JBoolOptionCheckbox(tool_instance, ToolRayCasting.OPT_USE_OCTREE);
		// The item order fixes the indices 0 to 3 that get_filter_settings and set_filter_settings
		// switch on, so reordering the list means changing both methods.
		_filter_selector = new JComboBox(new String[] {"trilinear", "cubic", "sinc", "nearest neighbour"});
		// The listener reaches _cubic_b and _cubic_c through the enclosing instance even though
		// they are assigned further down; this works because the constructor changes no selection
		// before they exist.
		_filter_selector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = _filter_selector.getSelectedIndex();

				// B and C are editable only while the cubic filter at index 1 is selected.
				if (index != 1) {
					_cubic_b.setEnabled(false);
					_cubic_c.setEnabled(false);
				} else {
					_cubic_b.setEnabled(true);
					_cubic_c.setEnabled(true);
				}
			}
		});
		NumberFormatter number_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
		number_formatter.setMinimum(new Double(-Double.MAX_VALUE));
		number_formatter.setMaximum(new Double(Double.MAX_VALUE));
		_cubic_b = new JFormattedTextField(number_formatter);
		// The fields start disabled because the combo box first shows trilinear at index 0. B=0.4
		// and C=0.3 are the values used if cubic is chosen without edits.
		_cubic_b.setEnabled(false);
		_cubic_b.setValue(new Double(0.4));
		_cubic_b.setColumns(6);
		_cubic_c = new JFormattedTextField(number_formatter);
		_cubic_c.setEnabled(false);
		_cubic_c.setValue(new Double(0.3));
		_cubic_c.setColumns(6);

		// These two widgets store their values as options registered on TransferFunctionTab rather
		// than on the tool instance.
		_merge_mode_selector = new JEnumOptionComboBox(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE);

		JBoolOptionCheckbox accurate_segment_surface_detection = new JBoolOptionCheckbox(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_ACCURATE_SURFACE_DETECTION);

		add("_jtf_sampling_rate", _jtf_sampling_rate);
		add("_jdtf_early_term", _jdtf_early_term);
		add("_jboc_use_octree", _jboc_use_octree);
		add("_filter_selector", _filter_selector);
		add("_cubic_b", _cubic_b);
		add("_cubic_c", _cubic_c);
		add("_merge_mode_selector", _merge_mode_selector);
		add("accurate_segment_surface_detection", accurate_segment_surface_detection);
		set_layout("<table anchor='west' border='0'>" +
				"  <tr>" +
				"    <td anchor='east'>sampling rate:</td>" +
				"    <td anchor='west' colspan='3'>::_jtf_sampling_rate::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td anchor='east'>empty space skipping:</td>" +
				"    <td anchor='west'>::_jboc_use_octree::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td anchor='east'>ray term epsilon</td>" +
				"    <td anchor='west'>::_jdtf_early_term::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td anchor='east'>filter</td>" +
				"    <td anchor='west'>::_filter_selector::</td>" +
				"    <td anchor='west'>::_cubic_b::</td>" +
				"    <td anchor='west'>::_cubic_c::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td anchor='east'>Segment Merge Mode:</td>" +
				"    <td anchor='west'>::_merge_mode_selector::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td anchor='west' colspan='2'>::accurate_segment_surface_detection::</td>" +
				"  </tr>" +
				"</table>");
	}

	public final FilterSettings get_filter_settings() {
		// A selected index of -1, meaning nothing is selected, falls to the default branch and
		// throws.
		switch (_filter_selector.getSelectedIndex()) {
			case 0:
				return new FilterSettings.TrilinearFilterSettings();

			case 1:
				// The casts assume the fields hold Double values, as the constructor and
				// set_filter_settings store them.
				return new FilterSettings.CubicFilterSettings((Double) _cubic_b.getValue(), (Double) _cubic_c.getValue());

			case 2:
				return new FilterSettings.SincFilterSettings();

			case 3:
				return new FilterSettings.NearestNeighbourFilterSettings();

			default:
				throw new AssertionError("no valid filter selected");
		}
	}

	public final void set_filter_settings(FilterSettings filter_settings) {
		// Besides selecting the combo index, each branch sets the B and C enablement itself so the
		// fields match the chosen filter.
		if (filter_settings instanceof FilterSettings.TrilinearFilterSettings) {
			_filter_selector.setSelectedIndex(0);
			_cubic_b.setEnabled(false);
			_cubic_c.setEnabled(false);
		} else if (filter_settings instanceof FilterSettings.CubicFilterSettings) {
			_filter_selector.setSelectedIndex(1);
			FilterSettings.CubicFilterSettings cubic_settings = (FilterSettings.CubicFilterSettings) filter_settings;
			// B and C are loaded only for the cubic filter; other filters leave the previous cubic
			// values in the fields.
			_cubic_b.setValue(new Double(cubic_settings.get_b()));
			_cubic_c.setValue(new Double(cubic_settings.get_c()));
			_cubic_b.setEnabled(true);
			_cubic_c.setEnabled(true);
		} else if (filter_settings instanceof FilterSettings.SincFilterSettings) {
			_filter_selector.setSelectedIndex(2);
			_cubic_b.setEnabled(false);
			_cubic_c.setEnabled(false);
		} else if (filter_settings instanceof FilterSettings.NearestNeighbourFilterSettings) {
			_filter_selector.setSelectedIndex(3);
			_cubic_b.setEnabled(false);
			_cubic_c.setEnabled(false);
		} else {
			// A null or unrecognised settings object leaves all controls unchanged and only writes
			// a message to standard error.
			System.err.println("ToolOfflineRendering - Unknow FilterSettings: " + filter_settings);
		}
	}
}
