package raycaster.gui;

import valnorix.GMPanel;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JIntegerOptionTextfield;

/**
 * The lit-sphere and contour options: contour thickness and colour, illustrative transparency
 * and the pixels cut off the lit-sphere pictures.
 */
public final class LitSphereOptionsTab extends GMPanel {

	public LitSphereOptionsTab() {
		add("thickness", new JDoubleOptionTFSlider(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_THICKNESS, 0, 5));
		add("color", new JColorOption(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR));
		add("transparency", new JBoolOptionCheckbox(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY));
		add("crop", new JIntegerOptionTextfield(TransferFunctionTab.class, TransferFunctionTab.OPT_CROP_SIZE, 4));
		set_layout("<table anchor='west' border='0'>"
				+ "<tr><td anchor='east'>contour thickness</td><td anchor='west' fill='horizontal'>::thickness::</td></tr>"
				+ "<tr><td anchor='east'>contour colour</td><td anchor='west'>::color::</td></tr>"
				+ "<tr><td anchor='east'>illustrative transparency</td><td anchor='west'>::transparency::</td></tr>"
				+ "<tr><td anchor='east'>crop lit-sphere pictures (pixels)</td><td anchor='west'>::crop::</td></tr>"
				+ "</table>");
	}
}
