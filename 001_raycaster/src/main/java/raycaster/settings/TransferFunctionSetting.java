package raycaster.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import raycaster.renderer.RenderMethod;

/**
 * The control points of one transfer function, in ascending intensity as they are added, and the
 * render method that draws the voxels it makes visible.
 */
public final class TransferFunctionSetting implements Iterable<ControlPoint> {
	private RenderMethod _render_method = RenderMethod.LSM_DEFAULT;
	private final List<ControlPoint> _control_points = new ArrayList<ControlPoint>();

	public RenderMethod get_render_method() {
		return _render_method;
	}

	public void set_render_method(RenderMethod render_method) {
		_render_method = render_method;
	}

	public void add_control_point(ControlPoint cp) {
		_control_points.add(cp);
	}

	public List<ControlPoint> get_control_points() {
		return _control_points;
	}

	public Iterator<ControlPoint> iterator() {
		return _control_points.iterator();
	}
}
