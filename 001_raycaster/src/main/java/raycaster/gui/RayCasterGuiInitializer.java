package raycaster.gui;

import main.tools.ToolRayCasting;

/**
 * A Facade class that wraps all setup code for the Raycaster
 */
public class RayCasterGuiInitializer {
	/**
	 * Builds the ray caster tabs and wires shared objects between them.
	 */
	private final ToolRayCasting 	 _tool_ray_casting;
	private final LitSphereOptionsTab  _lit_sphere_options_tab;
	private final TransferFunctionTab  _transfer_function_tab;
	private final RenderOptionTab _render_option_tab;
	private final SegmentOptionTab _segment_option_tab;

	/**
	 * Creates a new RayCasterGuiInitializer. This constructor creates all necessary
	 * Gui Components aquired from this class.
	 *
	 * @param trc The ToolRayCasting instance that uses this Initializer
	 */
	public RayCasterGuiInitializer(ToolRayCasting trc) {
		_tool_ray_casting = trc;
		// One SegmentService is shared by the transfer function panel, its tab and the segment
		// option tab, so all of them see the same segments.
		SegmentService segment_service = new SegmentService();

		_lit_sphere_options_tab = new LitSphereOptionsTab();
		// The same StyleChooser goes to both the panel and the tab, so it must exist before either
		// is built.
		StyleChooser style_chooser = new StyleChooser();
		TransferFunctionPanel tf_panel = new TransferFunctionPanel(style_chooser, segment_service);
		_transfer_function_tab 	= new TransferFunctionTab(segment_service, tf_panel, style_chooser);

		_render_option_tab = new RenderOptionTab(_tool_ray_casting);
		_segment_option_tab = new SegmentOptionTab(segment_service);
	}

	/**
	 * Returns the LitSphereOptionsTab of this facade
	 * @return LitSphereOptionsTab
	 */
	public LitSphereOptionsTab get_lit_sphere_options_tab() {
		return _lit_sphere_options_tab;
	}

	/**
	 * Returns the TransferFunctionTab of this facade
	 * @return TransferFunctionTab
	 */
	public TransferFunctionTab get_transfer_function_tab() {
		return _transfer_function_tab;
	}

	public RenderOptionTab get_render_options_tab() {
		return _render_option_tab;
	}

	public SegmentOptionTab get_segment_options_tab() {
		return _segment_option_tab;
	}
}
