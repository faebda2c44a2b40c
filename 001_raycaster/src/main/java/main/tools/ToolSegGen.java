package main.tools;

/**
 * The segmentation tool.
 */
@SuppressWarnings("serial")
public class ToolSegGen extends ToolBox {

	/**
	 * Name of the selection segment that the generators write into. Names are compared with ==,
	 * so it must stay a literal.
	 */
	public static final String TMP_SEG_NAME = "selection";
}
