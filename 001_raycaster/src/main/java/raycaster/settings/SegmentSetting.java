/*
 * Holds one segment's render options (colour, surface opacity, normal merging, and the
 * surface-rendering and backplane flags) together with the segment they apply to and an optional
 * transfer function. Public code sets the segment only through set_name, which looks it up with
 * the retriever, so get_name reads the name back from the segment itself. Setters store values as
 * given, with no checks.
 */
package raycaster.settings;

import javax.vecmath.Color4f;

import main.Segment;

import raycaster.SegmentNormalMerger;

public final class SegmentSetting {
	/**
	 * Turns a name into a Segment in set_name. It comes from the caller, or from
	 * SegmentSettingFactory when the no-argument constructor is used.
	 */
	private final SegmentRetriever segment_retriever;

	private Segment _segment;
	private TransferFunctionSetting _transfer_function;

	private final Color4f _color = new Color4f();
	private float _surface_opacity = 0.0f;
	private SegmentNormalMerger _segment_normal_merger = SegmentNormalMerger.GLOBAL_NORMAL;
	private boolean _surface_rendering = false;
	private boolean _show_backplane = true;

	public SegmentSetting() {
		this.segment_retriever = SegmentSettingFactory.get_segment_retriever();
	}

	public SegmentSetting(SegmentRetriever sr) {
		this.segment_retriever = sr;
	}
	
	SegmentSetting(SegmentRetriever sr, Segment segment) {
		this(sr);
		_segment = segment;
	}

	public Segment segment() {
		return _segment;
	}

	public void set_transfer_function(TransferFunctionSetting transfer_function) {
		_transfer_function = transfer_function;
	}

	public TransferFunctionSetting get_transfer_function() {
		return _transfer_function;
	}

	public String get_name() {
		// Reads the name from the segment, so this throws NullPointerException until a segment is
		// set through set_name or the package-private constructor.
		return _segment.get_name();
	}

	public void set_name(String name) {
		_segment = segment_retriever.segment_for_name(name);
	}

	public void set_color(Color4f color) {
		// Copies the components into the instance this setting owns, so later changes to the
		// argument have no effect here. get_color returns that same instance, and a caller can
		// change it in place.
		this._color.set(color);
	}

	public Color4f get_color() {
		return _color;
	}

	public float get_surface_opacity() {
		return _surface_opacity;
	}

	public void set_surface_opacity(float surface_opacity) {
		this._surface_opacity = surface_opacity;
	}

	public SegmentNormalMerger get_segment_normal_merger() {
		return _segment_normal_merger;
	}

	public void set_segment_normal_merger(SegmentNormalMerger segment_normal_merger) {
		this._segment_normal_merger = segment_normal_merger;
	}

	public void set_surface_rendering(boolean surface_rendering) {
		_surface_rendering = surface_rendering;
	}

	public boolean is_surface_rendering() {
		return _surface_rendering;
	}

	public void set_show_backplane(boolean show_backplane) {
		_show_backplane = show_backplane;
	}

	public boolean is_show_backplane() {
		return _show_backplane;
	}
}
