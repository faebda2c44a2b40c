package raycaster.renderer;

/**
 * How the voxels of a transfer function are drawn (see RendererFactory), and what a control
 * point's style is for it: a colour, a lit-sphere picture or nothing.
 */
public enum RenderMethod {
	PHONG_SHADING(Style.COLOR),
	LSM_DEFAULT(Style.IMAGE),
	LSM_STYLE_CONTOURS(Style.IMAGE),
	LSM_CURVATURE_CONTOURS(Style.IMAGE),
	LSM_DOT_PRODUCT_CONTOURS(Style.IMAGE),
	NORMALS(Style.NONE),
	RAY_SURFACE_PRODUCT(Style.NONE),
	CURVATURE(Style.NONE);

	public enum Style {
		NONE, COLOR, IMAGE
	}

	private final Style _style;

	private RenderMethod(Style style) {
		_style = style;
	}

	public Style get_style() {
		return _style;
	}
}
