/*
 * Builds a Swing component tree from an HTML-like XML layout string, with this class acting as its
 * own SAX handler. parse_layout feeds the string to a SAX parser, which calls startElement,
 * characters and endElement in document order. Those callbacks keep a stack of open tables, with
 * _ti as the innermost, and place each cell into that table's GridBagLayout panel. Cell text
 * becomes a JLabel, or, when written as ::id::, is looked up in the caller's component map. A
 * nested table that closes becomes the content of the cell around it, and tags registered with
 * GMComponentMaker are passed to it with their attributes and text.
 */
package valnorix;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class JGridParser extends DefaultHandler
{
  /**
   * Tag names are matched against the lowercased element name, so tags are case-insensitive.
   */
  public static String KEY_TABLE = "table";
  public static String KEY_TR = "tr";
  public static String KEY_TD = "td";
  public static String KEY_COLGROUP = "colgroup";
  public static String KEY_COL = "col";
  public static String KEY_GRIDMAKER = "gridmaker";


  // Temporary
  private Dimension _dim;
  /**
   * The caller's map, read to resolve ::id:: cell text and written with the labels created for
   * plain text cells.
   */
  private HashMap<String, JComponent> _obj_map;
  /**
   * Container the outermost table fills; its layout is replaced by a GridBagLayout.
   */
  private Container _main_container;
  /**
   * Open tables, innermost last; _ti is set to its top element on every push and pop, and to null
   * when the last one is popped.
   */
  private Stack<TableInfo> _inner_tables;
  private TableInfo _ti;
  /**
   * Component and text of a registered tag met while no table is open.
   */
  private JComponent _pre_table_comp;
  private String _pre_table_str;

  /**
   * Layout state of one open table: its grid cursor, the row and cell styles it inherits, and the
   * cell currently being built.
   */
  private class TableInfo
  {
    public TableInfo( Container c )
    {
      _container = c;
      _table_cellpadding = 2;
      _td_bgcolor = null;
      _tr_bgcolor = null;
      _border =  null;
      _border_color = null;
      _border_px = 0;
      _colgroup = null;
      _border_color = Color.black;
      _table_anchor = GridBagConstraints.CENTER;

      // Position of the next cell in the table grid; gridx and gridy start at -1 so the first <tr>
      // moves to row 0 and its first <td> to column 0.
      _c_ocell = new GridBagConstraints();
      _c_ocell.gridx = -1;
      _c_ocell.gridy = -1;
      _c_ocell.insets = new Insets(0, 0, 0, 0);
      _c_ocell.fill = GridBagConstraints.BOTH; // default fill

      // Places a cell's content inside its own cell panel, always at the single slot 0,0.
      _c_icell = new GridBagConstraints();
      _c_icell.gridy = 0;
      _c_icell.gridx = 0;
      _c_icell.weightx = _c_icell.weighty =  1.0;

      _max_x = 0;
      // Occupancy of grid slots, by column then row, so a slot reserved by a rowspan in an earlier
      // row is skipped later; an index above 255 throws, and parse_layout rethrows that as an
      // IllegalArgumentException.
      _cell_usage = new boolean[256][256];
      for( int x = 0; x < 256; x++)
        for( int y = 0; y < 256; y++)
          _cell_usage[x][y] = false;
    }

    /**
     * Starts as the container that holds the margin panels, then is replaced by the centre panel
     * that receives the cells.
     */
    public Container _container;
    public boolean[][] _cell_usage;
    public int _table_cellpadding;
    public int _table_anchor;
    /**
     * Set by each <tr>; _tr_height is a weight when _tr_height_fixed is false and a pixel height
     * when it is true.
     */
    public int _tr_anchor;
    public double _tr_height;
    public boolean _tr_height_fixed;
    public Color _table_bgcolor;
    public Color _tr_bgcolor;
    public Color _td_bgcolor;
    public Color _border_color;
    public int _border_px;
    public Border _border;
    /**
     * Column weights from <col> tags as fractions, e.g. 25% is stored as 0.25; null when the table
     * has no colgroup.
     */
    public Vector<Double> _colgroup;

    private final GridBagConstraints _c_ocell;
    private final GridBagConstraints _c_icell;

    /**
     * Largest column index the cursor reached in earlier rows; it sizes the dummy row added at
     * </table>.
     */
    private int _max_x;
    /** fixed pixel sizes of the table and of its current cell, 0 where none is given */
    private Dimension _table_dim;
    private Dimension _cell_dim;
    /**
     * Panel of the cell being built; _comp and _str hold the registered component and the text
     * gathered since the latest start tag.
     */
    private JPanel _outer_panel;
    private JComponent _comp;
    private String _str;
  }

  /**
   * Parse the html like xml string to create complex layout.
   * Make use of GridBagLayout to do that.
   *
   * Supported format:
   *   Tags:
   *     TABLE: used to create table, you can define any level of table to make layout
   *       attributes:
   *         cellpadding: 0, 1, [2]
   *         border: [0], 1
   *         bgcolor: [null]
   *         margin: [0], 1
   *         bordercolor: [black]
   *         anchor: center, north, northeast, east, southeast, 
   *                 south, southwest, west, northwest
   *         width and height: used to define the table expected size. For width and height,
   *                           you can override these number by the parent table definition or the main window size
   *     TR:
   *       attributes:
   *         height: fixed, percentage
   *     TD:
   *       attributes:
   *         colspan, rowspan
   *         width: 10(default fixed pixel), 10% (percentage of its parent)
   *         height: fixed, percentage
   *         bgcolor: [null]
   *         anchor: center, north, northeast, east, southeast, 
   *                 south, southwest, west, northwest
   *         fill: horizontal, vertical, both
   *     COLGROUP:
   *       no attribute
   *     COL:
   *       attribute: 
   *         width: percentage
   *
   * Some usage:
   *   Make the parent table margin 10 px:
   *     table border="0" cellpadding="0" margin="10"
   */
  public void parse_layout( Container main_container, String xml_layout,
                            HashMap<String, JComponent> obj_map )
  {
    _main_container = main_container; 
    _obj_map = obj_map; // use this map to make link for obj which provided outside.

    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
        
      StringReader xml_layout_stream = new StringReader( xml_layout );
      InputSource xml_layout_source = new InputSource( xml_layout_stream );
      // Each call gets a fresh stack, so open tables from an earlier call do not carry over.
      _inner_tables = new Stack<TableInfo>();
      _last_table = null; // a table closed by an earlier parse is no cell of this one
      try 
        { 
          // Turning off external general and parameter entities stops the parser from loading
          // outside content named in the layout.
          factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
          factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
          SAXParser saxParser = factory.newSAXParser();
          // Parsing drives the startElement, characters and endElement callbacks below, with this
          // object as the handler.
          saxParser.parse( xml_layout_source, this );
        }
      catch ( Throwable t ) 
        {
          // Any failure, including a bad number or colour attribute, goes to the caller.
          throw new IllegalArgumentException( "ValnoRix: layout failed: " + t, t );
        }
    }
  }

  @Override
  public void startDocument() throws SAXException
  {
  }

  @Override
  public void endDocument() throws SAXException
  {
  }

  @Override
  public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
    throws SAXException
  {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName; // not namespace-aware
    // Lowercasing here lets <TD> and <td> match the same key.
    eName = eName.toLowerCase();

    // A panel and its constraints are built for every element, but only the table branch uses
    // them.
    JPanel panel = new JPanel();
    panel.setLayout( new GridBagLayout() );
    GridBagConstraints panel_c = new GridBagConstraints();
    panel_c.fill = GridBagConstraints.BOTH;
    panel_c.weighty = 0.0;
    panel_c.weightx = 0.0;

    // A fresh size holder for each start tag. A table or cell keeps this same object as _table_dim
    // or _cell_dim, so width and height written into it later in this method reach that table or
    // cell.
    _dim = new Dimension();

    int margin_px = 0;
    if ( KEY_TABLE.equals( eName ))
      {
        Container container;
        // The outermost table fills the caller's container; a nested one is laid out in a new
        // panel.
        if ( _inner_tables.size() == 0 )
          container = _main_container;
        else
          container = new JPanel();

        _ti = new TableInfo( container );
        // Assigned before the attributes are read, so the pixel width and height written into _dim
        // become the table's size.
        _ti._table_dim = _dim;
        _inner_tables.add( _ti );

        if (attrs != null)
          {
            String astr;
            astr = attrs.getValue("cellpadding");
            if ( astr != null )
              _ti._table_cellpadding = Integer.parseInt( astr );
            astr = attrs.getValue("border");
            if ( astr != null )
              _ti._border_px = Integer.parseInt( astr );
            astr = attrs.getValue("bgcolor");
            if ( astr != null )
              _ti._table_bgcolor = Color.decode( astr );
            astr = attrs.getValue("margin");
            if ( astr != null )
              margin_px = Integer.parseInt( astr );
            astr = attrs.getValue("bordercolor");
            if ( astr != null )
              _ti._border_color = Color.decode( astr );
            astr = attrs.getValue("anchor");
            if ( astr != null )
              _ti._table_anchor = get_anchor( astr );

            astr = attrs.getValue("width");
            if ( astr != null )
              {
                // A percent width becomes the centre weight, e.g. 60% gives 0.6; a plain number is
                // a fixed pixel width. Integer.parseInt throws on a value such as 60.5%.
                if ( astr.endsWith("%") )
                  {
                    double width = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                    panel_c.weightx = width / 100.0;
                  }
                else
                  {
                    _dim.width = Integer.parseInt( astr );
                  }
              }
            astr = attrs.getValue("height");
            if ( astr != null )
              {
                if ( astr.endsWith("%") )
                  {
                    double height = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                    panel_c.weighty = height / 100.0;
                  }
                else
                  {
                    _dim.height = Integer.parseInt( astr );
                  }
              }
          }

        // Follows is some policy we make to handle the margin
        panel.setBackground( _ti._container.getBackground() );
        // The container becomes a 3x3 grid: the table panel in the middle, and empty side panels
        // that take the remaining space and whose insets give the margin.
        _ti._container.setLayout( new GridBagLayout() );
        panel_c.gridx = 1;
        panel_c.gridy = 1;
        panel_c.insets = new Insets( 0, 0, 0, 0 );
        _ti._container.add( panel, panel_c );

        // LEFT
        panel_c.weightx = 1.0 - panel_c.weightx;
        panel_c.gridx = 0;
        panel_c.gridy = 1;
        panel_c.insets = new Insets( 0, margin_px, 0, 0 );

        JPanel border_panel = new JPanel();
        border_panel.setPreferredSize( new Dimension( 0, 0 ));
        border_panel.setBackground( _ti._container.getBackground() );
        _ti._container.add( border_panel, panel_c );

        // RIGHT
        panel_c.gridx = 2;
        panel_c.gridy = 1;
        panel_c.insets = new Insets( 0, 0, 0, margin_px );
        border_panel = new JPanel();
        border_panel.setPreferredSize( new Dimension( 0, 0 ));
        border_panel.setBackground( _ti._container.getBackground() );
        _ti._container.add( border_panel, panel_c );
           
        // TOP
        panel_c.weighty = 1.0 - panel_c.weighty;
        panel_c.gridwidth = 3;
        panel_c.insets = new Insets( margin_px, 0, 0, 0 );
        panel_c.gridx = 0;
        panel_c.gridy = 0;
        border_panel = new JPanel();
        border_panel.setPreferredSize( new Dimension( 0, 0 ));
        border_panel.setBackground( _ti._container.getBackground() );
        _ti._container.add( border_panel, panel_c );

        // BOTTOM
        panel_c.insets = new Insets( 0, 0, margin_px, 0 );
        panel_c.gridx = 0;
        panel_c.gridy = 2;
        border_panel = new JPanel();
        border_panel.setPreferredSize( new Dimension( 0, 0 ));
        border_panel.setBackground( _ti._container.getBackground() );
        _ti._container.add( border_panel, panel_c );


        // From here on, cells go into the centre panel; the container set up above only holds it
        // and the margins.
        _ti._container = panel;
      }
    else if ( KEY_TR.equals( eName ))
      {
        // Before a new row starts, record how far the previous row's cursor went.
        if ( _ti._max_x < _ti._c_ocell.gridx )
          _ti._max_x = _ti._c_ocell.gridx;

        // The row's colour and anchor start from the table's values and may be overridden below.
        _ti._tr_bgcolor = _ti._table_bgcolor; // inherit
        _ti._tr_anchor = _ti._table_anchor;   // inherit
        _ti._tr_height = 1.0;   // default weight
        _ti._tr_height_fixed = false;

        // Moves to the next row; gridx -1 makes the first <td> land in column 0 unless that slot
        // is taken.
        _ti._c_ocell.gridy++;
        _ti._c_ocell.gridx = -1;
        if (attrs != null)
          {
            String astr;
            astr = attrs.getValue("bgcolor");
            if ( astr != null )
              _ti._tr_bgcolor = Color.decode( astr );
            astr = attrs.getValue("anchor");
            if ( astr != null )
              _ti._tr_anchor = get_anchor( astr );
            astr = attrs.getValue("height");
            if ( astr != null )
              {
                // A percent height is a weight, e.g. 50% gives 0.5; a plain number is pixels and
                // marks the row as fixed.
                if ( astr.endsWith("%") )
                  {
                    double height = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                    _ti._tr_height = height / 100.0;
                  }
                else
                  {
                    _ti._tr_height = Integer.parseInt( astr );
                    _ti._tr_height_fixed = true;
                  }
              }
          }
      }
    else if ( KEY_TD.equals( eName ))
      {
        _ti._outer_panel = new JPanel();
        // _dim is fresh for this cell, so its pixel size starts at 0 by 0.
        _ti._cell_dim = _dim;

        _ti._td_bgcolor = _ti._tr_bgcolor;// inherit

        // Process cell usage
        do {
          _ti._c_ocell.gridx ++;
        } while( _ti._cell_usage[_ti._c_ocell.gridx][_ti._c_ocell.gridy] );

        _ti._c_ocell.gridheight = _ti._c_ocell.gridwidth = 1;
        _ti._c_ocell.weighty = _ti._c_ocell.weightx = 1.0; // default weight

        // A fixed row height becomes this cell's pixel height; otherwise the row's weight becomes
        // the cell's vertical weight.
        if ( _ti._tr_height_fixed )
          _dim.height = (int)_ti._tr_height;
        else
          _ti._c_ocell.weighty = _ti._tr_height;

        // By default the content keeps its preferred size inside the cell, placed at the row's
        // anchor and padded by cellpadding on all four sides.
        _ti._c_icell.fill =  GridBagConstraints.NONE; // Default fill
        _ti._c_icell.anchor = _ti._tr_anchor;
        _ti._c_icell.insets = new Insets( 
                                         _ti._table_cellpadding,
                                         _ti._table_cellpadding,
                                         _ti._table_cellpadding,
                                         _ti._table_cellpadding );

        if (attrs != null)
          {
            String astr;
            astr = attrs.getValue("colspan");
            if ( astr != null )
              _ti._c_ocell.gridwidth = Integer.parseInt( astr );
            astr = attrs.getValue("rowspan");
            if ( astr != null )
              _ti._c_ocell.gridheight = Integer.parseInt( astr );
            astr = attrs.getValue("anchor");
            if ( astr != null )
              _ti._c_icell.anchor = get_anchor( astr );
            astr = attrs.getValue("fill");
            if (astr != null)
              {
                // A fill value other than these three leaves the fill at NONE.
                if ( "horizontal".equals(astr) )
                  {
                    _ti._c_icell.fill = GridBagConstraints.HORIZONTAL;
                    _ti._c_icell.weightx = 1.0;
                  }
                if ( "vertical".equals(astr) )
                  {
                    _ti._c_icell.fill = GridBagConstraints.VERTICAL;
                    _ti._c_icell.weightx = 1.0;
                  }
                if ( "both".equals(astr) )
                  {
                    _ti._c_icell.fill = GridBagConstraints.BOTH;
                    _ti._c_icell.weightx = 1.0;
                  }
              }

            astr = attrs.getValue("width");
            if ( astr != null )
              {
                // Same rule as the table width: a percent value sets this cell's column weight,
                // and a plain number sets its pixel width.
                if ( astr.endsWith("%") )
                  {
                    double width = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                    _ti._c_ocell.weightx = width / 100.0;
                  }
                else
                  {
                    _dim.width = Integer.parseInt( astr );
                  }
              }
            astr = attrs.getValue("height");
            if ( astr != null )
              {
                if ( astr.endsWith("%") )
                  {
                    double height = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                    _ti._c_ocell.weighty = height / 100.0;
                  }
                else
                  {
                    _dim.height = Integer.parseInt( astr );
                  }
              }

            astr = attrs.getValue("bgcolor");
            if ( astr != null )
              {
                _ti._td_bgcolor = Color.decode( astr );
              }
          }


        // Reserves every slot the cell covers: colspan 2 and rowspan 2 at column 1, row 0 mark
        // columns 1-2 in rows 0-1.
        for( int x = _ti._c_ocell.gridx; x < (_ti._c_ocell.gridx + _ti._c_ocell.gridwidth); x++)
          for( int y = _ti._c_ocell.gridy; y < (_ti._c_ocell.gridy + _ti._c_ocell.gridheight); y++)
            _ti._cell_usage[x][y] = true;
      
        // Only cells in column 0 get a left edge and only cells in row 0 get a top edge, while
        // every cell draws its right and bottom. This way a shared line between two cells is drawn
        // once, not twice.
        if ( _ti._border_px != 0 )
          {
            // set border policy
            int l = 0;
            int t = 0;
            int r = 0;
            int b = 0;

            if ( _ti._c_ocell.gridx == 0 )
              l = _ti._border_px;
            if ( _ti._c_ocell.gridy == 0 )
              t = _ti._border_px;
            r = b = _ti._border_px;

            _ti._border = BorderFactory.createMatteBorder( t, l, b, r, _ti._border_color );
          }


        // With a colgroup, the cell's width weight is the sum of the weights of the columns it
        // spans, replacing any width attribute: cols 30% and 70% with colspan 2 give 1.0. A column
        // index beyond the number of <col> tags throws.
        if ( _ti._colgroup != null )
          {
            // set colgroup width policy
            _ti._c_ocell.weightx = 0;
            for( int x = _ti._c_ocell.gridx; x < (_ti._c_ocell.gridx + _ti._c_ocell.gridwidth); x++)
              _ti._c_ocell.weightx += _ti._colgroup.get( x );
          }
      }
    else if ( KEY_COLGROUP.equals( eName ))
      {
        _ti._colgroup = new Vector<Double>();
      }
    else if ( KEY_COL.equals( eName ))
      {
        // The last character is dropped as the percent sign, so the width is always read as a
        // percentage. A <col> outside a <colgroup> meets a null _colgroup and throws.
        if ( attrs != null )
          {
            String astr = attrs.getValue("width");
            if ( astr != null )
              {
                double width = Integer.parseInt( astr.substring( 0, astr.length()-1 ));
                _ti._colgroup.add( width / 100.0 );
              }
          }
      }
    else if ( GMComponentMaker.is_component_registered( eName ) )
      {
        // With no open table, the component is kept in the pre-table fields.
        if ( _ti == null )
          {
            _pre_table_comp = GMComponentMaker.create_component( eName, attrs, _obj_map );
          }
        else
          {
            _ti._comp = GMComponentMaker.create_component( eName, attrs, _obj_map );
          }
      }
    else if ( KEY_GRIDMAKER.equals( eName ) ) // DOCUMENT ROOT
      {
      }
    else
      {
        // Unknown tags are only reported, and parsing goes on.
        report_error( true, "ValnoRix: Unknown tag: <" + eName + ">" );
      }

    // Starts a new text buffer, so an element's text is whatever follows the most recent start
    // tag.
    if ( _ti != null )
      _ti._str = new String();
    else
      _pre_table_str = new String();
  }

  @Override
  public void endElement(String namespaceURI, String sName, String qName)
    throws SAXException
  {
    String eName = sName; // element name
    if ("".equals(eName)) eName = qName; // not namespace-aware
    eName = eName.toLowerCase();
    
    if ( KEY_TD.equals( eName ))
      {
        JComponent comp;
        // A table that closed inside this cell becomes the cell's content, ahead of any text;
        // clearing it stops the next cell from reusing it.
        if ( _last_table != null )
          {
            // This is the centre panel that holds that table's cells.
            comp = (JPanel)_last_table._container;
            _last_table = null;
          }
        else
          {
            // Text of the form ::id:: names a component in the caller's map: ::ok:: looks up ok,
            // with two characters cut from each end. The text must start exactly with ::, so
            // leading whitespace turns it into a label instead.
            if ( _ti._str.startsWith( "::" ) )
              {
                String id = _ti._str.substring( 2, _ti._str.length() - 2 );
                // A missing entry and a null entry are both reported; a null one then stops the
                // parse with an exception that parse_layout wraps again.
                report_error( !_obj_map.containsKey( id ),
                             "Component Missing for " + id );
                comp = _obj_map.get( id );
                report_error( comp == null,
                             "Null Pointer for " + id );
                if ( comp == null )
                  throw new SAXException( "ValnoRix: no component for " + id );
              }
            else
              {
                // Any other text, including empty text, becomes a label.
                comp = new JLabel( _ti._str );

                String label_key;
                int i = 0;
                // Registers the label under the first free key built from its text and a counter:
                // two cells reading Name get keys ending in Name0 and Name1.
                do {
                  label_key = "JGMLABEL: " + _ti._str + i;
                  i++;
                } while( _obj_map.containsKey( label_key ));
                _obj_map.put( label_key, comp );
              }
          }

        if ( _ti._border_px != 0 )
          _ti._outer_panel.setBorder( _ti._border );

        // A cell colour paints both the content and its panel; without one, the panel takes the
        // table's background.
        if ( _ti._td_bgcolor != null )
          {
            comp.setBackground( _ti._td_bgcolor );
            _ti._outer_panel.setBackground( _ti._td_bgcolor );
          }
        else
          {
            _ti._outer_panel.setBackground( _ti._container.getBackground() );
          }

        // The content goes into its cell panel with _c_icell, and the panel goes into the table
        // with _c_ocell. GridBagLayout copies constraints when a component is added, so the next
        // cell can reuse these objects.
        _ti._outer_panel.setLayout( new GridBagLayout() );
        _ti._outer_panel.add( comp, _ti._c_icell );
        fix_size( _ti._outer_panel, _ti._cell_dim );
        _ti._container.add(_ti._outer_panel, _ti._c_ocell);
      }
    else if ( KEY_TABLE.equals( eName ))
      {
        if (_ti._colgroup != null)
          {
            // In this step we need to add dummy panel at the bottom of the grid
            // to make the cellPreference narrow. The colgroup totally doesn't
            // know the grid size, this information is important to put the
            // border panels of each
            GridBagConstraints c = new GridBagConstraints();
            // The dummy row sits one row below the last real row.
            c.gridy = 1 + _ti._c_ocell.gridy;
            // _max_x is the highest column index of the rows before the last one
            if ( _ti._max_x < _ti._c_ocell.gridx )
              _ti._max_x = _ti._c_ocell.gridx;
            // Adds one zero-size panel per column from 0 to _max_x, each weighted by the colgroup:
            // three columns give panels at gridx 0, 1 and 2.
            for( c.gridx = 0; c.gridx <= _ti._max_x; c.gridx++)
              {
                c.weightx = _ti._colgroup.get( c.gridx );
                JPanel dummy = new JPanel();
                dummy.setPreferredSize( new Dimension( 0, 0 ));

                _ti._container.add( dummy, c ); 
              } 
          }

        // A pixel width or height given on the <table> is applied to its cell panel.
        fix_size( _ti._container, _ti._table_dim );
        // The popped table is kept so the enclosing </td> can use it as its content.
        _last_table = _inner_tables.pop();
        if ( _inner_tables.size() != 0 )
          {
            // Returns to the enclosing table, or to the pre-table state when none is left.
            _ti = _inner_tables.lastElement();
          }
        else
          {
            _ti = null;
          }

      }
    else if ( GMComponentMaker.is_component_registered( eName ) )
      {
        // Passes the registered component its gathered text, taken from the pre-table fields when
        // no table is open.
        if ( _ti == null )
          {
            GMComponentMaker.end_component( eName, _pre_table_comp, _pre_table_str );
          }
        else
          {
            GMComponentMaker.end_component( eName, _ti._comp, _ti._str );
          }          
      }
  }

  /**
   * The table most recently closed and not yet used by a </td>; parse_layout resets it at the
   * start of each parse.
   */
  private TableInfo _last_table = null;
  /**
   * SAX may split text into several calls, so each chunk is appended to the current buffer rather
   * than replacing it.
   */
  @Override
  public void characters(char buf [], int offset, int len)
    throws SAXException 
  {
    String s = new String(buf, offset, len);

    if ( _ti != null )
      _ti._str += s;
    else
      _pre_table_str += s;    
  }

  /**
   * Maps an anchor word to a GridBagConstraints constant; matching is case-sensitive, and any
   * other word gives CENTER.
   */
  private int get_anchor( String astr )
  {
    int result = GridBagConstraints.CENTER;
    if ( "center".equals( astr ))
      result = GridBagConstraints.CENTER;
    else if ( "north".equals( astr ))
      result = GridBagConstraints.NORTH;
    else if ( "northeast".equals( astr ))
      result = GridBagConstraints.NORTHEAST;
    else if ( "east".equals( astr ))
      result = GridBagConstraints.EAST;
    else if ( "southeast".equals( astr ))
      result = GridBagConstraints.SOUTHEAST;
    else if ( "south".equals( astr ))
      result = GridBagConstraints.SOUTH;
    else if ( "southwest".equals( astr ))
      result = GridBagConstraints.SOUTHWEST;
    else if ( "west".equals( astr ))
      result = GridBagConstraints.WEST;
    else if ( "northwest".equals( astr ))
      result = GridBagConstraints.NORTHWEST;

    return result;
  }

  /**
   * Gives c the fixed pixel sizes of dim; a size of 0 keeps c's own.
   */
  private void fix_size( Container c, Dimension dim )
  {
    // With no fixed size, the preferred size is left unset, so the layout keeps computing it.
    if ( dim.width == 0 && dim.height == 0 )
      return;
    // The free dimension comes from the current preferred size and is then fixed: a width of 200
    // with height 0 keeps the height computed at this moment.
    Dimension d = c.getPreferredSize();
    if ( dim.width != 0 )
      d.width = dim.width;
    if ( dim.height != 0 )
      d.height = dim.height;
    c.setPreferredSize( d );
  }

  /**
   * Prints msg to standard error when error is true and never throws, so callers decide whether to
   * stop.
   */
  private void report_error( boolean error, String msg )
  {
    if ( error )
      {
        System.err.println( "ValnoRix ERROR: " + msg );
      }
  }
}
