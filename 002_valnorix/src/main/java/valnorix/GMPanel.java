package valnorix;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel laid out from a layout string: add(name, component) stores a component under the name
 * that a ::name:: cell of the layout refers to; set_layout places them.
 */
@SuppressWarnings("serial")
public class GMPanel extends JPanel
{
  private final HashMap<String, JComponent> _obj_map = new HashMap<String, JComponent>();

  public GMPanel()
  {
  }

  /**
   * Only stores comp; set_layout puts it into the panel.
   */
  public void add( String name, JComponent comp )
  {
    _obj_map.put( name, comp );
  }

  /**
   * Replaces the panel's content by the layout.
   */
  public void set_layout( String layout )
  {
    removeAll();
    ValnoRix.make_grid( this, layout, _obj_map );
    revalidate();
    repaint();
  }

  /**
   * Also reaches every stored component, nested GMPanels included.
   */
  @Override
  public void setEnabled( boolean enabled )
  {
    super.setEnabled( enabled );
    for ( JComponent c : _obj_map.values() )
      c.setEnabled( enabled );
  }
}
