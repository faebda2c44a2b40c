/*
 * A panel that gathers the ray caster's settings into a RenderSettings, taking them from its tabs,
 * the global options and the 3D view's current transforms. It then renders the loaded voxel cube
 * on a background monitored thread, straight into the pixel array of an image shown in a new
 * window. The settings and time of the last render that returned are kept so they can be saved to
 * a file. Loading a file pushes its values back into the tabs, the options and the 3D view's world
 * transform.
 */
package main.tools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.vecmath.Color4f;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.view3d.Viewport3d;

import misc.StopWatch;

import raycaster.RayCastingRenderer;
import raycaster.gui.LightingTab;
import raycaster.gui.RayCasterGuiInitializer;
import raycaster.gui.TransferFunctionTab;
import raycaster.settings.GradientSettings;
import raycaster.settings.RenderSettings;
import raycaster.settings.RenderSettingsIO;

import settings.Settings;
import settings.SettingsOwner;

import threads.RSThread;

/**
 * The ray casting tool: the tabs of the ray caster's settings, a Render button that renders the
 * loaded volume as the 3D view shows it into a window filling row by row, Stop, and Save and Load
 * of the settings as XML.
 */
@SuppressWarnings("serial")
public final class ToolRayCasting extends GMPanel implements SettingsOwner {
	/**
	 * Each option is registered with Settings when the class loads, and the returned string is the
	 * key for the later get and set calls; for example, with an epsilon of 0.005 a ray ends once
	 * its opacity passes 0.995.
	 */
	public static final String OPT_RESOURCES_DIR = Settings.register_str_opt(ToolRayCasting.class, "resources directory",
			"Directory of the lit-sphere pictures", "resources");
	public static final String OPT_GRADIENT_CACHING = Settings.register_enum_opt(ToolRayCasting.class, "gradient caching",
			"How gradients are kept while rendering", GradientSettings.CachingMethodType.HASH);
	public static final String OPT_SAMPLING_RATE = Settings.register_double_opt(ToolRayCasting.class, "sampling rate",
			"Samples per voxel along a ray", 1.0);
	public static final String OPT_RAY_TERM = Settings.register_double_opt(ToolRayCasting.class, "ray term epsilon",
			"A ray stops once its opacity exceeds 1 - epsilon", 0.005);
	public static final String OPT_USE_OCTREE = Settings.register_bool_opt(ToolRayCasting.class, "empty space skipping",
			"Skips the parts of the volume that show nothing", true);

	private final RayCasterGuiInitializer _init;
	private final LightingTab _lighting_tab;
	/**
	 * Each Render replaces this field, so Stop reaches only the most recently started renderer,
	 * and earlier renders run on.
	 */
	private RayCastingRenderer _renderer;
	/**
	 * This field is set only by a render thread after render has returned, whether the render
	 * finished or was stopped; save refuses until it is set.
	 */
	private RenderSettings _last_settings;
	private long _last_render_time;

	public ToolRayCasting() {
		Settings.register_owner(this);
		_init = new RayCasterGuiInitializer(this);
		_lighting_tab = new LightingTab(this);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Transfer Function", _init.get_transfer_function_tab());
		tabs.addTab("Segments", _init.get_segment_options_tab());
		tabs.addTab("Lighting", _lighting_tab);
		tabs.addTab("Lit Sphere", _init.get_lit_sphere_options_tab());
		tabs.addTab("Render Options", _init.get_render_options_tab());

		JButton jb_render = new JButton("Render");
		jb_render.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				render();
			}
		});
		JButton jb_stop = new JButton("Stop");
		jb_stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_renderer != null)
					_renderer.stop_soon();
			}
		});
		JButton jb_save = new JButton("Save settings...");
		jb_save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		JButton jb_load = new JButton("Load settings...");
		jb_load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		});
		add("tabs", tabs);
		add("jb_render", jb_render);
		add("jb_stop", jb_stop);
		add("jb_save", jb_save);
		add("jb_load", jb_load);
		set_layout("<table width='100%' height='100%' cellpadding='2' border='0'>"
				+ "<tr><td rowspan='5' width='99%' fill='both'>::tabs::</td><td fill='horizontal'>::jb_render::</td></tr>"
				+ "<tr><td fill='horizontal'>::jb_stop::</td></tr>"
				+ "<tr><td fill='horizontal'>::jb_save::</td></tr>"
				+ "<tr><td fill='horizontal'>::jb_load::</td></tr>"
				+ "<tr><td height='99%'></td></tr>"
				+ "</table>");
	}

	/**
	 * The settings of the tabs and options, with the 3D view's transforms.
	 */
	public RenderSettings get_render_settings() {
		TransferFunctionTab tf_tab = _init.get_transfer_function_tab();
		RenderSettings rs = new RenderSettings(tf_tab.get_segment_settings(), _lighting_tab.get_lighting_settings());
		rs.set_filter_settings(_init.get_render_options_tab().get_filter_settings());
		rs.set_sampling_rate(Settings.get_double_option(this, OPT_SAMPLING_RATE).floatValue());
		rs.set_ray_termination(Settings.get_double_option(this, OPT_RAY_TERM).floatValue());
		rs.set_use_octree(Settings.get_bool_option(this, OPT_USE_OCTREE));
		rs.set_contour_thickness(Settings.get_double_option(TransferFunctionTab.class,
				TransferFunctionTab.OPT_CONTOUR_THICKNESS).floatValue());
		rs.set_use_transparency(Settings.get_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY));
		rs.set_contour_color(new Color4f(Settings.get_color_option(TransferFunctionTab.class,
				TransferFunctionTab.OPT_CONTOUR_COLOR)));
		rs.set_background_color(Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR));
		// The renderer is given one thread per available processor.
		rs.set_thread_count(Runtime.getRuntime().availableProcessors());
		Viewport3d v3d = MasterControl.get_v3d();
		// A new Transform3D is used for each query because the view fills the one it is given;
		// reusing t would make the view and world transforms the same object.
		Transform3D t = new Transform3D();
		v3d.get_view_transform(t);
		rs.set_view_transform(t);
		t = new Transform3D();
		v3d.get_world_transform(t);
		rs.set_world_transform(t);
		rs.set_light_transform(v3d.get_data_to_light_transform(null));
		return rs;
	}

	private void render() {
		// Without a loaded stack there is no voxel cube to render, so the tool reports an error
		// before it opens any window.
		if (MasterControl.get_is().get_state() != ImageStack.STATE_LOADED) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Ray casting: no volume is loaded");
			return;
		}
		final RenderSettings rs = get_render_settings();
		// The image size comes from the settings. TYPE_INT_ARGB gives the image an int raster,
		// which the cast to DataBufferInt in the render thread depends on.
		final BufferedImage img = new BufferedImage(rs.get_width(), rs.get_height(), BufferedImage.TYPE_INT_ARGB);
		final JFrame frame = new JFrame("Ray Casting");
		// The label shows the image object itself, so pixels the renderer writes appear whenever
		// the frame repaints.
		frame.getContentPane().add(new JLabel(new ImageIcon(img)), BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
		_renderer = new RayCastingRenderer(rs, MasterControl.get_is().get_voxel_cube());
		new RSThread(this, true, false) {
			public void my_run() {
				// Progress is counted in image rows, from 0 to the height.
				init_progress_measure("ray casting ...", 0, rs.get_height(), 0);
				StopWatch sw = new StopWatch(true);
				// The renderer writes into the image's backing int array, so no copy is needed
				// afterwards; the repaint below shows the final pixels.
				_renderer.render(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), frame, this);
				sw.stop();
				frame.repaint();
				_last_settings = rs;
				// The time is measured only around the render call, so it leaves out building the
				// settings and opening the window.
				_last_render_time = sw.get_ms();
				YaDiV.report(YaDiV.ReportType.REPORT_TIME, "ray casting: " + sw);
			}
		}.start();
	}

	private void save() {
		if (_last_settings == null) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Ray casting: render before saving the settings");
			return;
		}
		JFileChooser fc = new JFileChooser();
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			FileWriter writer = new FileWriter(fc.getSelectedFile());
			// The last rendered settings are written together with the time that render took,
			// rather than the current state of the tabs.
			RenderSettingsIO.write(writer, _last_settings, _last_render_time);
		} catch (Exception e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Ray casting: the settings could not be saved: " + e);
		}
	}

	private void load() {
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		RenderSettings rs;
		try {
			FileReader reader = new FileReader(fc.getSelectedFile());
			rs = RenderSettingsIO.read(reader);
			reader.close();
		} catch (Exception e) {
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Ray casting: the settings could not be read: " + e);
			return;
		}
		// The settings are applied only after a successful read, so an unreadable file leaves the
		// tabs and options as they were.
		set_render_settings(rs);
	}

	/**
	 * Shows the settings in the tabs and options, and turns the 3D view as they were rendered.
	 */
	public void set_render_settings(RenderSettings rs) {
		_lighting_tab.set_lighting_settings(rs.get_lighting_settings());
		_init.get_render_options_tab().set_filter_settings(rs.get_filter_settings());
		_init.get_transfer_function_tab().set_segment_settings(rs.get_segment_settings());
		// Values are stored through decimal, so options that show them display the short decimal
		// form, and get_render_settings reads them back from the same keys.
		Settings.set_double_option(this, OPT_SAMPLING_RATE, decimal(rs.get_sampling_rate()));
		Settings.set_double_option(this, OPT_RAY_TERM, decimal(rs.get_ray_termination()));
		Settings.set_bool_option(this, OPT_USE_OCTREE, rs.is_use_octree());
		Settings.set_double_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_THICKNESS,
				decimal(rs.get_contour_thickness()));
		Settings.set_class_bool_option(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY, rs.is_use_transparency());
		Settings.set_color_option(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR, rs.get_contour_color().get());
		// Only the world transform goes back to the 3D view; the view and light transforms are
		// read from the view again at the next render.
		MasterControl.get_v3d().set_world_transform(rs.get_world_transform());
	}

	/**
	 * The double written as the float is: 0.005f gives 0.005, not 0.004999999888241291.
	 */
	private static double decimal(float f) {
		// Float.toString gives the shortest decimal that identifies the float, and parsing that
		// text yields the double nearest to that decimal.
		return Double.parseDouble(Float.toString(f));
	}

	public String get_name() {
		return "ToolRayCasting";
	}

	/**
	 * No option change needs a reaction here, because the options are read when a render starts.
	 */
	public void settings_changed(Object obj, String opt_name, Object opt) {
	}
}
