/*
 * Modal dialog that either creates a new segment in the current ImageStack or edits the name and
 * color of an existing one. The constructor picks title, starting name and starting color by mode,
 * wires Ok and Cancel, builds a grid layout and centres itself on the main window. Ok rejects a
 * name held by another segment with an error and stays open; otherwise it creates or updates the
 * segment and hides the dialog.
 */
package gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import valnorix.ValnoRix;

import main.ImageStack;
import main.MainWindow;
import main.MasterControl;
import main.Segment;

import misc.Helper;

public class SegDialog extends JDialog
{
	/**
	 * Holds the last dialog built; both handlers hide the dialog through it, and it is set at the
	 * end of the constructor.
	 */
	private static SegDialog _instance;
	
	/**
	 * Null puts the dialog in create mode; otherwise the fields start from this segment and Ok
	 * changes it in place.
	 */
	private final Segment _seg;
	
	private JTextField _jtf_name;
	private JColorChooseButton _jccb_segcolor;
	
	/**
	 * Default colors as 0xRRGGBB, picked by segment number; the array is public and mutable, so a
	 * change to it alters later defaults.
	 */
	public static int[] DEF_COLORS = {0x00FF00, 0x0000FF, 0x00FFFF, 0x00AA44, 0x0044AA, 0x002255, 0x005522, 0x224422};
	
	public SegDialog( Segment seg )
	{
		super( MasterControl.get_window(), true );
		MainWindow win = MasterControl.get_window();
		_seg = seg;
		ImageStack is = MasterControl.get_is();
		if ( _seg == null )
		{
			setTitle( "Create new segment" );
			// The index is the segment number minus one and must lie in 0..7: a segment number of
			// 1 picks 0x00FF00, while numbers above 8 fall outside the array.
			int seg_num = is.get_segment_number()-1;
			int seg_color_as_int = DEF_COLORS[seg_num];
			// The suggested name is a key derived from "seg" and the existing segment map.
			_jtf_name = new JTextField( Helper.get_unique_key( "seg", is.get_seg_map() ), 20 );			
			_jccb_segcolor = new JColorChooseButton( new Color( seg_color_as_int ) );			
			
		}
		else
		{
			setTitle( "Edit segment" );
			_jtf_name = new JTextField( _seg.get_name(), 20 );
			_jccb_segcolor = new JColorChooseButton( new Color( _seg.get_color() ) );
		}
		final JButton jb_ok = new JButton( "Ok" );
		jb_ok.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{

				String name = _jtf_name.getText();
				Color col = _jccb_segcolor.getSelectedColor();
				// Example: an opaque 0xFF00AA44 becomes 0x00AA44 after the mask below.
				int col_int = col.getRGB();
				col_int = col_int & 0xFFFFFF;// keep only the RGB bits, drop alpha
				
				ImageStack is = MasterControl.get_is();
				if ( _seg == null )
				{
					// In create mode any existing segment with this name blocks creation.
					if ( is.get_segment( name ) == null )
					{					
						is.create_segment( name, col_int );
						_instance.setVisible( false );
					}
					else
					{
						JOptionPane.showMessageDialog( MasterControl.get_window(), "Segment name must be unique.", "Inane error", JOptionPane.ERROR_MESSAGE );
					}
				}
				else
				{
					Segment existing_seg = is.get_segment( name );
					// In edit mode keeping the segment's own name is allowed; only a different
					// segment with that name blocks the change.
					if ( existing_seg == null || existing_seg == _seg )
					{
						// Color and name are set directly on the existing segment object rather
						// than creating a new one.
						_seg.set_color( col_int );
						_seg.set_name( name );
						_instance.setVisible( false );
					}
					else
					{
						JOptionPane.showMessageDialog( MasterControl.get_window(), "Segment name must be unique.", "Inane error", JOptionPane.ERROR_MESSAGE );
					}
				}
			}
		});
		JButton jb_cancel = new JButton( "Cancel" );
		jb_cancel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				_instance.setVisible( false );
			}
		});
		// The keys must match the ::name:: markers in both layout strings; button_panel is added
		// after its own grid is built.
		HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
		obj_map.put( "jtf_name", _jtf_name );
		obj_map.put( "jccb_segcolor", _jccb_segcolor );
		obj_map.put( "jb_ok", jb_ok );
		obj_map.put( "jb_cancel", jb_cancel );
				
		String layout_str1 = new String( "<table width='100%' cellpadding='2' border='0'>" +
										 "  <tr>" +
										 "    <td>::jb_ok::</td>" +
										 "    <td>::jb_cancel::</td>" +
										 "  </tr>" +
										 "</table>" );

		JPanel button_panel = new JPanel();
		ValnoRix.make_grid( button_panel, layout_str1, obj_map );
		obj_map.put( "button_panel", button_panel );
		String color_choser_caption = "Segment Color:";
		
		String layout_str = new String( "<table width='100%' cellpadding='2' margin='10' border='0'>" +
										"  <tr>" +
										"    <td>Seg Name:</td>" +
										"    <td>::jtf_name::</td>" +
										"  </tr>" +
										"<tr>" +
										"    <td>" +color_choser_caption+ "</td>" +
										"    <td>::jccb_segcolor::</td>" +
										"  </tr>" +
										"<tr>" +
										"    <td colspan='2'>::button_panel::</td>" +
										"  </tr>" +
										"</table>" );
		
		ValnoRix.make_grid( this, layout_str, obj_map );
		pack();
		
		int pw = win.getWidth();
		int ph = win.getHeight();
		int px = win.getLocation().x;
		int py = win.getLocation().y;
		
		int w = getWidth();
		int h = getHeight();
		
		// Centres on the main window: parent origin plus half its size minus half the dialog size,
		// which needs pack() to have run first.
		setLocation(px+pw/2-w/2, py+ph/2-h/2);
															
		_instance = this;
	}
}
