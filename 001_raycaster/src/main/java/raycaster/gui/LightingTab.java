/*
 * Edits the raycaster's lighting parameters through Swing controls and converts them to and from a
 * LightingSettings bean. The constructor builds the controls and fills them from a fresh bean. It
 * then places them with the GMPanel table layout and subscribes to the image stack so that cached
 * gradients are invalidated when the volume data changes. get_lighting_settings reads every
 * control into a new bean, and set_lighting_settings pushes a bean's values back into the
 * controls. The gradient caching method comes from the owning tool's settings, not from a control
 * on this panel.
 */
package raycaster.gui;

import gui.JTFSliderDouble;

import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;
import javax.vecmath.Vector3f;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.tools.ToolRayCasting;

import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.gradients.Gradients;
import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;

import settings.Settings;
import settings.SettingsOwner;

public final class LightingTab extends GMPanel {
	private final JCheckBox 			_enable_box;
	private final JTFSliderDouble 		_ambient_slider;
	private final JTFSliderDouble 		_diffuse_slider;
	private final JTFSliderDouble 		_specular_slider;
	private final JFormattedTextField 	_specular_exponent;
	private final JFormattedTextField 	_dir_x;
	private final JFormattedTextField 	_dir_y;
	private final JFormattedTextField 	_dir_z;
	private final JComboBox 		  	_gradient_selector;
	/**
	 * Supplies the gradient caching option read in get_lighting_settings, since this tab has no
	 * control of its own for it.
	 */
	private final SettingsOwner		  	_setting_owner_tool;

	/**
	 * Creates a new LightingTab
	 * @param setting_owner_tool The owner of the gradient caching option
	 */
	public LightingTab(SettingsOwner setting_owner_tool) {
		_setting_owner_tool = setting_owner_tool;

		_enable_box 		 = new JCheckBox();
		_enable_box.setSelected(true);
		// Each coefficient slider spans 0 to 1 and starts at 0 until set_lighting_settings
		// overwrites it further down.
		_ambient_slider 	 = new JTFSliderDouble(0,1,0);
		_diffuse_slider 	 = new JTFSliderDouble(0,1,0);
		_specular_slider 	 = new JTFSliderDouble(0,1,0);

		NumberFormatter specular_exponent_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
		// The formatter rejects typed exponents outside 1 to 500, so the field keeps its last
		// valid value instead.
		specular_exponent_formatter.setMinimum(new Double(1));
		specular_exponent_formatter.setMaximum(new Double(500));
		_specular_exponent = new JFormattedTextField(specular_exponent_formatter);
		_specular_exponent.setColumns(6);

		NumberFormatter dir_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
		// One formatter serves all three direction fields, and its bounds cover every finite
		// double, so only text that cannot be parsed is rejected.
		dir_formatter.setMinimum(new Double(-Double.MAX_VALUE));
		dir_formatter.setMaximum(new Double(Double.MAX_VALUE));
		_dir_x				   = new JFormattedTextField(dir_formatter);
		_dir_x.setColumns(6);
		_dir_y 				   = new JFormattedTextField(dir_formatter);
		_dir_y.setColumns(6);
		_dir_z 				   = new JFormattedTextField(dir_formatter);
		_dir_z.setColumns(6);

		// Lists every gradient function type; the selected item is cast back to GradientFuncType
		// when the settings are read.
		_gradient_selector = new JComboBox(GradientSettings.GradientFuncType.values());

		LightingSettings lighting_settings  = new LightingSettings();

		// The box was just selected, so the default bean enables lighting. set_lighting_settings,
		// which overwrites the box from the bean, therefore leaves it checked.
		if (_enable_box.isSelected())
			lighting_settings.set_use_lighting(true);

		// Loading the defaults here gives every formatted field a Double value before anything
		// reads it, which the Double casts in get_lighting_settings depend on.
		set_lighting_settings(lighting_settings);

		JPanel dir_panel = new JPanel();
		dir_panel.add(_dir_x);
		dir_panel.add(_dir_y);
		dir_panel.add(_dir_z);

		//add gui elements to gridmaker
		add("_enable_box"	   	  	   , _enable_box);
		// The names passed to add are the ::name:: placeholders that the layout table below refers
		// to.
		add("_ambient_slider" 	  	   , _ambient_slider);
		add("_diffuse_slider" 	  	   , _diffuse_slider);
		add("_specular_slider" 	  	   , _specular_slider);
		add("_specular_exponent"  	   , _specular_exponent);
		add("_dir_x" 	  	   		   , _dir_x);
		add("_dir_y" 	  	   		   , _dir_y);
		add("_dir_z" 	  	   		   , _dir_z);
		add("dir_panel"	  	   		   , dir_panel);
		add("_gradient_selector"	   , _gradient_selector);

		//assign layout
		String table = "<table>"+
					   "  <tr>"+
					   "    <td anchor='east' colspan='2'>enable lighting</td>"+
					   "    <td anchor='west' colspan='2'>::_enable_box::</td>"+
					   "  </tr>"+
					   "<tr>"+
					   "    <td anchor='east'>ambient coefficient</td>"+
					   "    <td anchor='west'>::_ambient_slider::</td>"+
					   "    <td anchor='east'>specular exponent</td>"+
					   "    <td anchor='west'>::_specular_exponent::</td>"+
					   "  </tr>"+
					   "<tr>"+
					   "    <td anchor='east'>diffuse coefficient</td>"+
					   "    <td anchor='west'>::_diffuse_slider::</td>"+
					   "    <td anchor='east'></td>"+
					   "    <td anchor='west'></td>"+
					   "  </tr>"+
					   "<tr>"+
					   "    <td anchor='east'>specular coefficient</td>"+
					   "    <td anchor='west'>::_specular_slider::</td>"+
					   "    <td anchor='east'>gradient function</td>"+
					   "    <td anchor='west'>::_gradient_selector::</td>"+
					   "  </tr>"+
					   "<tr>"+
					   "    <td anchor='east'>light direction</td>"+
					   "    <td anchor='west' colspan='3'>::dir_panel::</td>"+
					   "  </tr>"+
					   "</table>";

		set_layout(table);

		// mark cached gradients obsolete whenever the image stack is loaded, resized or filtered
		ImageStack is = MasterControl.get_is();
		// If no image stack exists when the tab is built, no listener is registered, so later
		// loads do not mark gradients obsolete through this tab.
		if (is != null) {
			is.addObserver(new YObserver() {
				// Loading, resizing and 3D filtering all replace voxel data, so gradients computed
				// from the old data must be recomputed.
				public void update(YObservable o, Message m) {
					if (m._type == ImageStack.M_LOADING_END)
						Gradients.mark_obsolete();

					if (m._type == ImageStack.M_RESIZE_END || m._type == ImageStack.M_FILTER3D_END)
						Gradients.mark_obsolete();
				}
			}, "LightingTab()");
		}
	}

	/**
	 * Returns the settings of this Lighting tab
	 * @return The Lighting settings bean for this tab
	 */
	public LightingSettings get_lighting_settings() {
		float  ambient  = (float)_ambient_slider.getValue();
		float  diffuse  = (float)_diffuse_slider.getValue();
		float  specular = (float)_specular_slider.getValue();

		LightingSettings settings = new LightingSettings();
		settings.set_use_lighting(_enable_box.isSelected());
		settings.set_ambient(ambient);
		settings.set_diffuse(diffuse);
		settings.set_specular(specular);
		settings.set_specular_exponent(((Double) _specular_exponent.getValue()).floatValue());
		// The Double casts rely on set_lighting_settings having stored Double values, which the
		// constructor ensures.
		settings.set_light_direction(new Vector3f(((Double) _dir_x.getValue()).floatValue(),
				 								 ((Double) _dir_y.getValue()).floatValue(),
				 								 ((Double) _dir_z.getValue()).floatValue()));

		// Combines the function chosen here with the caching method stored as an enum option on
		// the owning tool.
		settings.set_gradient_settings(new GradientSettings((GradientSettings.GradientFuncType) _gradient_selector.getSelectedItem(),
															(GradientSettings.CachingMethodType)Settings.get_enum_option(_setting_owner_tool,
																										ToolRayCasting.OPT_GRADIENT_CACHING)));

		return settings;
	}

	/**
	 * Sets the settings of this Lighting tab to the given bean
	 * @param lighting_settings The LightingSettings bean to load
	 */
	public void set_lighting_settings(LightingSettings lighting_settings) {
		_enable_box.      setSelected(lighting_settings.get_use_lighting());
		_ambient_slider.  setValue(lighting_settings.get_ambient());
		_diffuse_slider.  setValue(lighting_settings.get_diffuse());
		_specular_slider. setValue(lighting_settings.get_specular());
		_specular_exponent.setValue(new Double(lighting_settings.get_specular_exponent()));
		Vector3f light_dir = lighting_settings.get_light_direction();
		_dir_x.setValue(new Double(light_dir.x));
		_dir_y.setValue(new Double(light_dir.y));
		_dir_z.setValue(new Double(light_dir.z));
		// Only the gradient function type is shown, so the bean's caching method is not loaded
		// into this tab.
		_gradient_selector.setSelectedItem(lighting_settings.get_gradient_settings().get_type());
	}
}
