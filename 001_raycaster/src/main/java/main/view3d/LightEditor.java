/*
 * Lays out the editing panel for one light model: a horizontal box of general and spot-light
 * controls bound to the model's options, plus a 3D direction preview. The preview is either an
 * embedded LightEditor3D kept at child index 1, or an external one that set_editor_3d hands the
 * model to while taking it from the previous one. Buttons act on the model and on application-wide
 * state reached through MasterControl: aiming the light, deleting it, or opening a clone dialog.
 */
package main.view3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.vecmath.Point3f;

import valnorix.GMPanel;

import main.MasterControl;
import main.YDialogs;

import misc.Voxel;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

/**
 * Options sit in the CENTER slot. Index 1 (WEST) holds an embedded LightEditor3D, unless an
 * external LightEditor3D is supplied through set_editor_3d instead.
 */
public class LightEditor extends JPanel
{
    /**
     * Shared by every bound option widget and by whichever preview is current.
     */
    public final LightModel _model;
    /**
     * The external preview, or null while the embedded one occupies index 1.
     */
    private LightEditor3D _prev;

    public LightEditor(LightModel m,LightEditor3D prev )
    {
        _model = m;
        build_gui();
        // build_gui has already placed the embedded preview, so a null prev here returns early and
        // keeps it.
        set_editor_3d( prev );
    }

    public void set_editor_3d(LightEditor3D prev)
    {
        // Nothing to swap when no external preview was set and none is given.
        if (_prev == null && prev == null) {
            return;
        }

        // unregister
        if (_prev == null) {
            // With no external preview, index 1 still holds the embedded one, so it is removed;
            // otherwise the old external preview is detached from the model.
            remove( 1 );
            invalidate();
        } else {
            _prev.set_model( null );
        }

        _prev = prev;

        if (_prev == null) {
            // Returning to no external preview builds a fresh embedded preview at index 1; an
            // external one is given the model instead. Switching between two external previews
            // detaches the old one and attaches the new one without touching the layout.
            add( build_3d(), BorderLayout.WEST, 1 );
            invalidate();
        } else {
            _prev.set_model( _model );
        }
    }

    /**
     * Recurses through containers and calls setEnabled on every component, containers included
     * (Swing components are all Containers).
     */
    public static void setEnabled( Component c, boolean on )
    {
        if (c instanceof Container){
            Container c2 = (Container) c;
            for( int i = 0; i < c2.getComponentCount(); i++ )
            {
                Component c3 = c2.getComponent( i );
                setEnabled( c3, on );
            }
        }
        c.setEnabled( on );
    }

    private void build_gui()
    {
        setLayout( new BorderLayout() );
        // Index 0 is given explicitly so the preview added next lands at index 1.
        add( build_options_panel(), BorderLayout.CENTER, 0 );
        // The local preview keeps index 1 occupied, so set_editor_3d can remove and insert by index.
        add( build_3d(), BorderLayout.WEST, 1 );
    }

    private JComponent build_3d()
    {
        JComponent r = new LightEditor3D( _model );
        // Each call creates a new LightEditor3D bound to the model; removed previews are not
        // reused.
        r.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Direction settings and preview", TitledBorder.CENTER, TitledBorder.TOP ) );
        return r;
    }

    private JComponent build_options_panel()
    {
        Box b = Box.createHorizontalBox();
        b.add( build_general_panel() );
        b.add( build_spot_panel() );
        return b;
    }

    private JComponent build_spot_panel()
    {
        GMPanel r = new GMPanel();
        // The names passed to add are the keys that the ::name:: placeholders in the set_layout
        // string refer to.
        r.add( "_trace_on", new JBoolOptionCheckbox(_model,LightModel.OPT_IS_TRACING) );
        // Slider ranges: spread from 0 to 1.6, concentration from 0 to 128.
        r.add( "_spread", new JDoubleOptionTFSlider(_model,LightModel.OPT_CONE_SPREAD, 0, 1.6) );
        r.add( "_concentration", new JDoubleOptionTFSlider(_model,LightModel.OPT_CONE_CONCENTRATION, 0, 128) );
        r.add( "_center", new JButton( new AbstractAction( "shine at center" ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                _model.set_focus( new Point3f(0,0,0) );
            }
        } ) );
        r.add( "_seed", new JButton( new AbstractAction( "shine at seed" ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Tracing is switched on before the seed check, so it stays on even when there is
                // no seed and only a beep results.
                _model.set_tracing( true );
                List<Voxel> seeds = MasterControl.get_is().get_seeds();

                if( seeds.size() == 0 )
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }

                // Only the first seed is used; its voxel coordinates are mapped into scene
                // coordinates through the 3D view's data transform before becoming the focus.
                Voxel seed = seeds.get( 0 );
                Point3f seed_pos = new Point3f( seed._x, seed._y, seed._z );
                Transform3D seedtrans = MasterControl.get_v3d().get_data_transform( null );
                seedtrans.transform( seed_pos );

                _model.set_focus( seed_pos );
            }
        } ) );
        r.set_layout( "<table cellpadding='0' border='0' anchor='west'>" +
                      "  <tr>" +
                      "    <td>Spread angle</td>" +
                      "    <td>::_spread::</td>" +
                      "  </tr>" +
                      "<tr>" +
                      "    <td>Concentration</td>" +
                      "    <td>::_concentration::</td>" +
                      "  </tr>" +
                      "<tr>" +
                      "    <td colspan='2' anchor='center'>" +
                      "      <table cellpadding='0' border='0'>" +
                      "        <tr>" +
                      "          <td>::_center::</td>" +
                      "          <td>::_seed::</td>" +
                      "        </tr>" +
                      "<tr>" +
                      "          <td>Follow focus</td>" +
                      "          <td>::_trace_on::</td>" +
                      "        </tr>" +
                      "      </table>" +
                      "    </td>" +
                      "  </tr>" +
                      "</table>" );
        r.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "Spot light specific options", TitledBorder.CENTER, TitledBorder.TOP ) );
        return r;
    }

    private GMPanel build_general_panel()
    {
        GMPanel r = new GMPanel();
        r.add( "_type_select", new JEnumOptionComboBox(_model,LightModel.OPT_TYPE) );
        r.add( "_light_on", new JBoolOptionCheckbox(_model,LightModel.OPT_IS_ACTIVE) );
        r.add( "_marker_switch", new JBoolOptionCheckbox(_model,LightModel.OPT_SHOW_MARKER) );
        r.add( "_color", new JColorOption(_model,LightModel.OPT_COLOR) );
        r.add( "_remove_light", new JButton( new AbstractAction( "delete light" ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The last remaining light cannot be removed; an error dialog is shown instead and
                // the light list is left unchanged.
                if( MasterControl.get_lights().size() <= 1 )
                {
                    final String text = "<html>Behold, baleful wright of darkness: <br>Thy nefarious scheme to shroud everything in <br>night forever is in vain, for I have long <br> anticipated this disruptive move of thine!</html>";
                    JOptionPane.showMessageDialog( LightEditor.this, text , "Cannot delete last light", JOptionPane.ERROR_MESSAGE );
                    return;
                }
                MasterControl.get_lights().remove_light( _model );
            }
        } ) );
        r.add( "_clone_light", new JButton( new AbstractAction( "clone light" ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cloning goes through a dialog that receives this model.
                YDialogs.light_dialog( _model );
            }
        } ) );
        r.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "General options", TitledBorder.CENTER, TitledBorder.TOP ) );
        // Three columns: type, on switch and color in one row, the two buttons below, and the
        // marker checkbox spanning all three.
        r.set_layout( "<table cellpadding='0' border='0' anchor='west'>" +
                      "  <tr><td>Type</td><td>Light on</td><td>Color</td></tr>" +
                      "  <tr><td>::_type_select::</td><td>::_light_on::</td><td>::_color::</td></tr>" +
                      "  <tr><td>::_remove_light::</td><td>::_clone_light::</td></tr>" +
                      "  <tr><td colspan='3'>::_marker_switch::</td></tr>" +
                      "</table>" );
        return r;
    }

    private JComponent build_pos_panel()
    {
        GMPanel r = new GMPanel();
        // Position fields for X, Y and Z, each 7 columns wide, stacked one per row.
        r.add( "_x", new JDoubleOptionTextfield(_model,LightModel.OPT_POS_X,7) );
        r.add( "_y", new JDoubleOptionTextfield(_model,LightModel.OPT_POS_Y,7) );
        r.add( "_z", new JDoubleOptionTextfield(_model,LightModel.OPT_POS_Z,7) );
        r.set_layout( "<table cellpadding='0' border='0' anchor='west'>" +
                      "  <tr>" +
                      "    <td>::_x::</td>" +
                      "  </tr>" +
                      "<tr>" +
                      "    <td>::_y::</td>" +
                      "  </tr>" +
                      "<tr>" +
                      "    <td>::_z::</td>" +
                      "  </tr>" +
                      "</table>" );
        return r;
    }
}
