package valnorix;

import java.util.HashMap;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

/**
 * Makes the components of tags other than the table tags. No such tag is registered: the
 * layouts name their components with ::name:: cells instead.
 */
public final class GMComponentMaker
{
  private GMComponentMaker()
  {
  }

  public static boolean is_component_registered( String tag )
  {
    return false;
  }

  public static JComponent create_component( String tag, Attributes attrs,
                                             HashMap<String, JComponent> obj_map )
  {
    throw new IllegalArgumentException( "ValnoRix: no component is registered for <" + tag + ">" );
  }

  public static void end_component( String tag, JComponent comp, String text )
  {
  }
}
