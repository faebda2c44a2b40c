package valnorix;

import java.awt.Container;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * Entry point of the layout library.
 */
public final class ValnoRix
{
  // whether each layout reports the time it took, and the total so far
  public static boolean REPORT_TOTAL_TIME = true;

  private static long _total_ns = 0;

  private ValnoRix()
  {
  }

  /**
   * Lays out the container c from the layout string; ::name:: cells take the components of
   * obj_map, to which the parser adds the labels it makes.
   */
  public static void make_grid( Container c, String layout, HashMap<String, JComponent> obj_map )
  {
    long start = System.nanoTime();
    // A parser keeps state of its last parse, so each layout gets a fresh one.
    new JGridParser().parse_layout( c, layout, obj_map );
    c.validate();
    c.repaint();
    if ( REPORT_TOTAL_TIME )
      {
        long ns = System.nanoTime() - start;
        synchronized ( ValnoRix.class )
          {
            _total_ns += ns;
          }
        System.out.println( "ValnoRix: layout " + ns / 1000000 + " ms, total " + _total_ns / 1000000 + " ms" );
      }
  }
}
