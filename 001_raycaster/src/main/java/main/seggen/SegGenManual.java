/*
 * Builds the control panel for drawing a segment by hand with a brush. The constructor loads each
 * circle and square brush image and crops its nonzero pixels to a tight BitMask, then gives the
 * starting circle brush and the variance to the 2D viewport. The two toolbars share one
 * ButtonGroup, so only one brush is selected at a time. Each button's action reads its stored
 * index and hands that mask and image to the viewport cursor, while the checkbox and slider pass
 * the variance state on. The arrays must be filled before the toolbars are built, because the
 * toolbars read them.
 */
package main.seggen;

import gui.JTFSliderDouble;
import gui.JTFSliderInt;
import gui.MyToolbar;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import valnorix.GMPanel;

import main.MasterControl;
import main.Segment;
import main.view2d.Viewport2d;

import misc.grid.BitMask;

public final
class SegGenManual extends SegGen {
	/**
	 * Sets the size of the circle arrays and the file names that get loaded, gfx/freedraw_c1.png
	 * up to gfx/freedraw_c8.png.
	 */
	public static int C_BRUSH_NUMBER = 8;	// The number of circle brushes available
	public static int S_BRUSH_NUMBER = 8;	// The number of square brushes available
	/**
	 * Indexes the circle arrays, so it must stay below C_BRUSH_NUMBER.
	 */
	public static int START_BRUSH = 3;

private final class
	CBrushToolBar extends MyToolbar
{
public
	CBrushToolBar ()
	{
		for (int i=0; i<C_BRUSH_NUMBER; ++i) {
			AbstractAction act_brush =
				new AbstractAction("brush "+(i+1), _c_brush_icons[i])
				{
					public void
						actionPerformed (ActionEvent e)
					{
						JToggleButton jtb = (JToggleButton)e.getSource();
						Action action = jtb.getAction();
						// The index comes from the action's "brush_number" value, not from the
						// loop variable, because each action object has its own stored number.
						SegGenManual.this._brush_num =
							(Integer) action.getValue("brush_number"); 

						// Update Viewport mouse cursor
						Viewport2d v2d = MasterControl.get_v2d();
						v2d.set_brush_mask_cursor(
								_c_brush_masks[_brush_num],
								_c_brush_icons[_brush_num].getImage()
						);
					}
				};

			// The stored index is 0-based, while the label and tooltip show i+1, so "brush 4" is
			// index 3.
			act_brush.putValue("brush_number", new Integer(i));

			// _brush_num still equals START_BRUSH here, so only the starting brush is created
			// selected.
			JToggleButton jtb =
				add_toggle_button(
						act_brush,
						"Choose Circle Brush "+(i+1),
						(i == _brush_num),
						_brush_group
				);
			
			if (i == START_BRUSH) jtb.setSelected(true);
		}
	}
}

private final class
	SBrushToolBar extends MyToolbar
{
public
	SBrushToolBar ()
	{
		for (int i=0; i<S_BRUSH_NUMBER; ++i) {
			AbstractAction act_brush =
				new AbstractAction("brush "+(i+1), _s_brush_icons[i])
				{
					public void
						actionPerformed (ActionEvent e)
					{
						JToggleButton jtb = (JToggleButton)e.getSource();
						Action action = jtb.getAction();
						
						SegGenManual.this._brush_num =
							(Integer) action.getValue("brush_number"); 

						// update Viewport mouse cursor
						Viewport2d v2d = MasterControl.get_v2d();
						v2d.set_brush_mask_cursor(
								_s_brush_masks[_brush_num],
								_s_brush_icons[_brush_num].getImage()
						);
					}
				};
			act_brush.putValue("brush_number", new Integer(i));

			// Square buttons start unselected, and picking one clears any circle button through
			// the shared _brush_group.
			add_toggle_button(
					act_brush,
					"Choose Square Brush "+(i+1),
					false,
					_brush_group
			);
		}
	}
}
	/**
	 * Holds only an index and not which shape it belongs to; each toolbar's action reads it
	 * against its own mask and icon arrays.
	 */
	private int _brush_num = START_BRUSH;
	private final ImageIcon [] _c_brush_icons;
	private final BitMask [] _c_brush_masks;
	private final ImageIcon [] _s_brush_icons;
	private final BitMask [] _s_brush_masks;
	private final ButtonGroup _brush_group = new ButtonGroup();

	private final JCheckBox _jcb_use_variance;
	private final JTFSliderDouble _jtf_variance;
		/**
		 * Keeps the last slider value so the checkbox listener can send it again.
		 */
		private double _variance = START_VALUE;
		public final static double START_VALUE = 0.1;


public
	SegGenManual (Segment seg)
	{
		super(seg);
	
		// Build circle brush icons
		this._c_brush_icons = new ImageIcon[C_BRUSH_NUMBER];
		this._c_brush_masks = new BitMask[C_BRUSH_NUMBER];
		for (int i = 0; i < C_BRUSH_NUMBER; ++i) {
			this._c_brush_icons[i] =
					new ImageIcon(
						"gfx/freedraw_c"+(i+1)+".png"
					);

			// Draws the icon into an ARGB buffer so each pixel can be read with getRGB; this panel
			// serves as the ImageObserver.
			BufferedImage bi = new BufferedImage(
					this._c_brush_icons[i].getIconWidth(),
					this._c_brush_icons[i].getIconHeight(),
					BufferedImage.TYPE_INT_ARGB
			);
			
			bi.getGraphics().drawImage(
					this._c_brush_icons[i].getImage(), 0, 0, this
			);

			// Find the bounding box of image
			int bb_min_y = Integer.MAX_VALUE;
			int bb_min_x = Integer.MAX_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			int bb_max_x = Integer.MIN_VALUE;
			
			// Any pixel whose ARGB value is nonzero counts as part of the brush. For example, if
			// such pixels span x 3..10 and y 2..9, the box is (3,2)-(10,9).
			for (int y=0; y<this._c_brush_icons[i].getIconHeight(); ++y) {
				for (int x=0; x<this._c_brush_icons[i].getIconWidth(); ++x) {
					if (bi.getRGB(x, y) != 0) {
						if (x < bb_min_x) bb_min_x = x;
						if (y < bb_min_y) bb_min_y = y;
						if (x > bb_max_x) bb_max_x = x;
						if (y > bb_max_y) bb_max_y = y;
					}
				}
			}
			
			// Resize bitmask and build a bounding box version
			this._c_brush_masks[i] = new BitMask(
					(bb_max_x-bb_min_x)+1,
					(bb_max_y-bb_min_y)+1
			);

			// Copies the brush pixels into the mask, shifted so the box corner lands at (0,0);
			// pixel (3,2) becomes (0,0).
			for (	int y=bb_min_y; y<=bb_max_y; ++y) {
				for (int x=bb_min_x; x<=bb_max_x; ++x) {
					if (bi.getRGB(x, y) != 0) {
						this._c_brush_masks[i].setXY(
								x-bb_min_x, y-bb_min_y, true
						);
					}
				}
			}
		}

		// Build square brush icons
		this._s_brush_icons = new ImageIcon[S_BRUSH_NUMBER];
		this._s_brush_masks = new BitMask[S_BRUSH_NUMBER];
		for (int i = 0; i < S_BRUSH_NUMBER; ++i) {
			this._s_brush_icons[i] =
					new ImageIcon(
						"gfx/freedraw_s"+(i+1)+".png"
					);

			// Uses the same crop steps as the circle loop, but on the square images.
			BufferedImage bi = new BufferedImage(
					this._s_brush_icons[i].getIconWidth(),
					this._s_brush_icons[i].getIconHeight(),
					BufferedImage.TYPE_INT_ARGB
			);
			
			bi.getGraphics().drawImage(
					this._s_brush_icons[i].getImage(), 0, 0, this
			);

			// Find the bounding box of image
			int bb_min_y = Integer.MAX_VALUE;
			int bb_min_x = Integer.MAX_VALUE;
			int bb_max_y = Integer.MIN_VALUE;
			int bb_max_x = Integer.MIN_VALUE;
			
			for (int y=0; y<this._s_brush_icons[i].getIconHeight(); ++y) {
				for (int x=0; x<this._s_brush_icons[i].getIconWidth(); ++x) {
					if (bi.getRGB(x, y) != 0) {
						if (x < bb_min_x) bb_min_x = x;
						if (y < bb_min_y) bb_min_y = y;
						if (x > bb_max_x) bb_max_x = x;
						if (y > bb_max_y) bb_max_y = y;
					}
				}
			}

			// Resize bitmask and built a bounding box version
			this._s_brush_masks[i] = new BitMask(
					(bb_max_x-bb_min_x)+1,
					(bb_max_y-bb_min_y)+1
			);

			for (	int y=bb_min_y; y<=bb_max_y; ++y) {
				for (int x=bb_min_x; x<=bb_max_x; ++x) {
					if (bi.getRGB(x, y) != 0) {
						this._s_brush_masks[i].setXY(
								x-bb_min_x, y-bb_min_y, true
						);
					}
				}
			}
		}
		
		// Update Viewport mouse cursor
		Viewport2d v2d = MasterControl.get_v2d();
		// Sets up the cursor for the starting brush before any button is pressed, so drawing works
		// right away.
		v2d.set_brush_mask_cursor(
				_c_brush_masks[START_BRUSH],
				_c_brush_icons[START_BRUSH].getImage()
		);
		v2d.set_brush_variance(_variance);

		CBrushToolBar cbtb = new CBrushToolBar();
		SBrushToolBar sbtb = new SBrushToolBar();

		_jcb_use_variance = new JCheckBox("Use Variance");
		_jcb_use_variance.setToolTipText("Hold shift key to toggle while drawing");
		_jcb_use_variance.addItemListener(
			new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					Viewport2d v2d = MasterControl.get_v2d();
					// Sends the current _variance with every toggle, so the viewport has the
					// slider's latest value whenever variance is switched on.
					v2d.use_brush_variance(_jcb_use_variance.isSelected());
					v2d.set_brush_variance(_variance);
				}
			}
		);

		_jtf_variance = new JTFSliderDouble(0.0, 1.0, START_VALUE);
		_jtf_variance.addPropertyChangeListener(
			new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					String property = propertyChangeEvent.getPropertyName();

					// Only the JTF_CHANGE property updates the variance; all other property events
					// are ignored. The new value is cast to Double.
					if (JTFSliderInt.JTF_CHANGE.equals(property)) {
						Viewport2d v2d = MasterControl.get_v2d(); 
						_variance = (Double)propertyChangeEvent.getNewValue();
						v2d.set_brush_variance(_variance);
					}
				}
			}
		);
		
		GMPanel gm_brushes = new GMPanel();
		gm_brushes.add("cbtb", cbtb);
		gm_brushes.add("sbtb", sbtb);
		// Each ::name:: placeholder in the layout string refers to the name given in add; here the
		// circle row sits above the square row.
		gm_brushes.set_layout(
				"<table cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::cbtb::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td>::sbtb::</td>" +
				"  </tr>" +
				"</table>"
		);

		GMPanel gm_variance = new GMPanel();
		gm_variance.add("_jcb_use_variance", _jcb_use_variance);
		gm_variance.add("_jtf_variance", _jtf_variance);
		gm_variance.set_layout(
				"<table cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::_jtf_variance::</td>" +
				"  </tr>" +
				"<tr>" +
				"    <td>::_jcb_use_variance::</td>" +
				"  </tr>" +
				"</table>"
		);
		
		
		gm_brushes.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						"Brushes",
						TitledBorder.CENTER,
						TitledBorder.TOP
				)
		);

		gm_variance.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						"Variance",
						TitledBorder.CENTER,
						TitledBorder.TOP
				)
		);
		
		this.add("gm_brushes", gm_brushes);
		this.add("gm_variance", gm_variance);
		
		// Places the brush and variance groups side by side in one table row.
		this.set_layout(
				"<table cellpadding='2' border='0'>" +
				"  <tr>" +
				"    <td>::gm_brushes::</td>" +
				"    <td>::gm_variance::</td>" +
				"  </tr>" +
				"</table>"
		);
	}
}
