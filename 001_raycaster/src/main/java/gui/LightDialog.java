/*
 * Modal dialog that asks for a light name and adds a new LightModel to the shared LightSettings,
 * either blank or copied from a template. The constructor builds the name field and the Ok/Cancel
 * handlers, lays them out as two nested grids, then centres itself on the main window. Ok with a
 * name that is already present shows an error and leaves the dialog open; Ok with an unused name
 * and Cancel both hide it.
 */
package gui;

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

import main.MainWindow;
import main.MasterControl;
import main.view3d.LightModel;
import main.view3d.LightSettings;

import misc.Helper;

public class LightDialog extends JDialog
{
	/**
	 * Holds the last dialog constructed; both button handlers hide the dialog through it, and it
	 * is assigned at the end of the constructor, before any click can arrive.
	 */
	private static LightDialog _instance;
	
	private final JTextField _jtf_name;
	/**
	 * Null means a fresh light; otherwise the new light is built from this one under the entered
	 * name.
	 */
	private final LightModel _template;
	
	public LightDialog( LightModel m )
	{
		super( MasterControl.get_window(), true );
		MainWindow win = MasterControl.get_window();
		_template = m;
		LightSettings lights = MasterControl.get_lights();
		
		setTitle( "Create new light" );
		// Pre-filled with a key derived from "light" and the current lights.
		_jtf_name = new JTextField( Helper.get_unique_key("light", lights), 20 );
		final JButton jb_ok = new JButton( "Ok" );
		jb_ok.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				String name = _jtf_name.getText();
				LightModel new_light;
				if ( _template == null )
				{				
					new_light = new LightModel( name );
				}
				else
				{
					new_light = new LightModel( _template, name );
				}
				// The light object is built before this check but only added when the name is
				// unused.
				if ( ! lights.containsKey( name ) )
				{
					lights.add_light(new_light);
					_instance.setVisible( false );
				}
				else
				{
					JOptionPane.showMessageDialog( MasterControl.get_window(),
										"Light name must be unique.",
										"Inane error",
										JOptionPane.ERROR_MESSAGE );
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
		// The keys must match the ::name:: markers in both layout strings; button_panel is put in
		// only after its own grid is built, so the outer layout can place it.
		HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
		obj_map.put( "jtf_name", _jtf_name );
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

		
		String layout_str = new String( "<table width='100%' cellpadding='2' margin='10' border='0'>" +
										"  <tr>" +
										"    <td>Light Name:</td>" +
										"    <td>::jtf_name::</td>" +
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
		
		// Example: a parent at (100, 50) sized 800x600 and a 300x100 dialog give (350, 300);
		// pack() must run first so the dialog size is known.
		setLocation(px+pw/2-w/2, py+ph/2-h/2);
															
		_instance = this;
	}
}
