/*
 * Tests build the same two-row table through a GMPanel, through ValnoRix.make_grid on a dialog,
 * and through a reused JGridParser. They then read back each component's grid cell and preferred
 * sizes. The tests check that a new layout replaces the old one, that disabling the panel reaches
 * stored components, and that bad layouts raise IllegalArgumentException.
 */
package valnorix;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

public class GMPanelTest
{
  /**
   * check_cells expects a at column 0 and b at column 1 of row 0, and c in row 1 spanning both
   * columns.
   */
  static final String LAYOUT = "<table width='100%'>"
    + "<tr><td>::a::</td><td>::b::</td></tr>"
    + "<tr><td colspan='2' fill='horizontal'>::c::</td></tr>"
    + "</table>";

  /** The cell of a laid out component: its own panel's constraints in the table grid. */
  private static GridBagConstraints cell( Component comp )
  {
    // The test assumes each laid out component sits alone in a cell panel. The parent of that cell
    // panel must use GridBagLayout, or the cast below throws ClassCastException.
    Component cell_panel = comp.getParent();
    return ((GridBagLayout) cell_panel.getParent().getLayout()).getConstraints( cell_panel );
  }

  private static void check_cells( JComponent a, JComponent b, JComponent c )
  {
    Assert.assertEquals( 0, cell( a ).gridx );
    Assert.assertEquals( 0, cell( a ).gridy );
    Assert.assertEquals( 1, cell( b ).gridx );
    Assert.assertEquals( 0, cell( b ).gridy );
    // c's gridx is left unchecked; only its row and its two-column span are asserted.
    Assert.assertEquals( 1, cell( c ).gridy );
    Assert.assertEquals( 2, cell( c ).gridwidth );
  }

  @Test
  public void panel_layout()
  {
    GMPanel p = new GMPanel();
    JButton a = new JButton( "a" ), b = new JButton( "b" ), c = new JButton( "c" );
    p.add( "a", a );
    p.add( "b", b );
    p.add( "c", c );
    // add only stores, set_layout places
    Assert.assertNull( a.getParent() );
    p.set_layout( LAYOUT );
    Assert.assertTrue( SwingUtilities.isDescendingFrom( a, p ) );
    check_cells( a, b, c );

    // a panel laid out again holds only the new layout
    p.set_layout( "<table><tr><td>::b::</td></tr></table>" );
    // set_layout empties the panel first, so a, absent from the new layout, is no longer inside
    // it.
    Assert.assertFalse( SwingUtilities.isDescendingFrom( a, p ) );
    Assert.assertEquals( 0, cell( b ).gridx );

    // disabling the panel reaches its components
    p.setEnabled( false );
    // a still counts although it is no longer shown, because setEnabled walks every component
    // stored with add, not just the placed ones.
    Assert.assertFalse( a.isEnabled() );
  }

  @Test
  public void dialog_layout()
  {
    JDialog d = new JDialog();
    HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
    JLabel a = new JLabel( "a" ), b = new JLabel( "b" ), c = new JLabel( "c" );
    obj_map.put( "a", a );
    obj_map.put( "b", b );
    obj_map.put( "c", c );
    ValnoRix.make_grid( d, LAYOUT, obj_map );
    Assert.assertTrue( SwingUtilities.isDescendingFrom( c, d.getContentPane() ) );
    check_cells( a, b, c );
    d.dispose();
  }

  @Test
  public void fixed_sizes_shape_tables_and_cells()
  {
    GMPanel p = new GMPanel();
    JButton a = new JButton( "a" );
    p.add( "a", a );
    p.set_layout( "<table width='120' height='40'><tr><td width='50'>::a::</td></tr></table>" );
    // The td width of 50 sets the preferred width of a's cell panel, and the table's 120 by 40
    // sets the table panel's size.
    Assert.assertEquals( 50, a.getParent().getPreferredSize().width );
    Assert.assertEquals( new Dimension( 120, 40 ), a.getParent().getParent().getPreferredSize() );
  }

  @Test
  public void a_parser_lays_out_again_and_hands_errors_to_the_caller()
  {
    JGridParser parser = new JGridParser();
    HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
    JLabel a = new JLabel( "a" );
    obj_map.put( "a", a );
    parser.parse_layout( new JPanel(), "<table><tr><td>::a::</td></tr></table>", obj_map );
    JPanel second = new JPanel();
    // The same parser lays out a second time, and a moves from the first container into second.
    parser.parse_layout( second, "<table><tr><td>::a::</td></tr></table>", obj_map );
    // a's cell, in the table's panel, in the container
    Assert.assertSame( second, a.getParent().getParent().getParent() );

    // a name missing from the map, and a bad number
    for ( String layout : new String[] { "<table><tr><td>::b::</td></tr></table>", "<table border='x'></table>" } )
      try
        {
          parser.parse_layout( new JPanel(), layout, obj_map );
          Assert.fail( layout );
        }
      catch ( IllegalArgumentException e )
        {
        }
  }
}
