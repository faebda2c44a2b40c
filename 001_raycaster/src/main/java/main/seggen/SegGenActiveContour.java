/*
 * Builds one panel whose bottom tab strip holds a SegGenSnake and a SegGenSnakeEnergy panel, each
 * made on the same segmentation; the base constructor also stores that segmentation in the shared
 * static field and registers this panel as an observer.
 */
package main.seggen;

import javax.swing.JTabbedPane;

import main.Segment;

public class SegGenActiveContour extends SegGen
{   
  public SegGenActiveContour(Segment seg)
  {
    super(seg);
    
    JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);        
    tabs.addTab("edge stopping", null, new SegGenSnake(seg), "Creates active contour based level set selection");
    tabs.addTab("energy function", null, new SegGenSnakeEnergy(seg), "Creates active energy based level set selection");
                   
    add("tabs", tabs);   
    
    set_layout("<table width='100%' heigth='100%' cellpadding='2' border='0'>"+
               "  <tr>"+
               "    <td fill='both'>::tabs::</td>"+
               "  </tr>"+
               "</table>");    
  }


}
