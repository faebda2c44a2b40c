/*
 * Shows facts about the loaded image stack: patient name and study date from the first DICOM file,
 * plus the path, UIDs, SOP media class, image count and size, value depth, voxel spacing and a
 * histogram panel. The constructor creates every label with "---" and lays them out through
 * GMPanel's HTML-like table strings, where ::name:: refers to a component added under that name.
 * It then registers with the image stack. Each time the stack reports its first image loaded or a
 * resize finished, update_content reads the stack again and rewrites every label.
 */
package main.tools;

import gui.HistoPanel;

import java.awt.Dimension;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.YaDiV;

import misc.Helper;
import misc.dicom.DiDataElement;
import misc.dicom.DiDi;
import misc.dicom.DiFile;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

public final class ToolInfo extends GMPanel
implements YObserverWantsAWTThread {
  /**
   * Each label starts at "---" and is rewritten on every update.
   */
  private final JLabel _jl_content_path;
  private final JLabel _jl_images;
  private final JLabel _jl_content_img_depth;
  private final JLabel _jl_sop_media_class;
  private final JLabel _jl_study_uid;
  private final JLabel _jl_series_uid;
  private final JLabel _jl_patient_name;
  private final JLabel _jl_spacing;
  private final JLabel _jl_study_date;
  
  //C'TOR
  public ToolInfo() {
    // The histogram panel is built once from the stack's histogram object, so it keeps whatever
    // object the stack held when this panel was constructed.
    HistoPanel hp = new HistoPanel( MasterControl.get_is().get_vch(), "HPInfo" );

    _jl_content_path = new JLabel( "---" );
    _jl_sop_media_class   = new JLabel( "---" );
    _jl_study_uid  = new JLabel( "---" );
    _jl_series_uid  = new JLabel( "---" );
    _jl_patient_name  = new JLabel( "---" );
    _jl_study_date  = new JLabel( "---" );
    _jl_images  = new JLabel( "---" );
    _jl_content_img_depth = new JLabel( "---" );
    _jl_spacing = new JLabel( "---" );
    
    hp.setPreferredSize( new Dimension( 400, 100 ) );
    
    // The image count, depth and spacing go in an inner panel so that they sit beside the
    // histogram in a single table cell.
    GMPanel yp_info = new GMPanel();
    yp_info.add( "_jl_images", _jl_images );
    yp_info.add( "_jl_content_img_depth", _jl_content_img_depth );
    yp_info.add( "_jl_spacing", _jl_spacing );
    
    // Each ::name:: placeholder must match a name passed to add exactly, or that component has no
    // place in the layout.
    yp_info.set_layout( "<table anchor='west' cellpadding='2' border='0'>"+
                        "  <tr>" +
                        "    <td>Images:</td>" +
                        "    <td>::_jl_images::</td>"+
                        "  </tr>" +

                        "<tr>" +
                        "    <td>Depth:</td>" +
                        "    <td>::_jl_content_img_depth::</td>" +
                        "  </tr>" +
                        
                        "<tr>" +
                        "    <td>Spacing:</td>" +
                        "    <td>::_jl_spacing::</td>" +
                        "  </tr>" +
                        "</table>" );

    // The names here are the ones the outer layout string refers to.
    add( "_jl_study_uid", _jl_study_uid );
    add( "_jl_series_uid", _jl_series_uid );
    add( "_jl_content_path", _jl_content_path );
    add( "_jl_patient_name", _jl_patient_name );
    add( "_jl_study_date", _jl_study_date );
    add( "_jl_sop_media_class", _jl_sop_media_class );
    add( "yp_info", yp_info );
    add( "hp", hp );

    //now define our layout
    set_layout( "<table anchor='west' cellpadding='2' border='0'>" +
                "  <colgroup>" +
                "    <col width='1%' />" +
                "    <col width='99%' />" +
                "  </colgroup>" +

                "  <tr>" +
                "    <td>Parient:</td>" +
                "    <td>::_jl_patient_name::</td>"+
                "  </tr>" +
                "<tr>" +
                "    <td>Study Date:</td>" +
                "    <td>::_jl_study_date::</td>"+
                "  </tr>" +
                
                "<tr>" +
                "    <td>Path:</td>" +
                "    <td>::_jl_content_path::</td>"+
                "  </tr>" +

                "<tr>" +
                "    <td>Study UID:</td>" +
                "    <td>::_jl_study_uid::</td>"+
                "  </tr>" +

                "<tr>" +
                "    <td>Series :</td>" +
                "    <td>::_jl_series_uid::</td>"+
                "  </tr>" +

                "<tr>" +
                "    <td>Media Class:</td>" +
                "    <td>::_jl_sop_media_class::</td>"+
                "  </tr>" +
                
                "<tr>" +
                "    <td colspan='2'>" +
                "      <table>" +
                "        <tr>" +
                "\t       <td>::yp_info::</td>" +
                "          <td>::hp::</td>" +
                "        </tr>" +
                "      </table>" +
                "    </td>" +
                "  </tr>" +
                "</table>" );

    // Registers last, after every label exists, so no update can reach a half-built panel.
    MasterControl.get_is().addObserver( this, "ToolInfo()" );
  }
  
  
  /**
   * Reads the stack and its first DICOM file and writes every label. It needs at least one image
   * loaded, which is why it runs only on the loading and resize messages.
   */
  public final void update_content() {
    ImageStack is               = MasterControl.get_is();
    // Three decimals with thousands grouping, so 1234.5 shows as "1,234.500".
    DecimalFormat defo = new DecimalFormat(",##0.000");
    
    String date_str;
    
    
    // Patient and study fields are taken only from the first file of the stack.
    DiFile df = is.get_dicom_file(0);
    HashMap<Integer, DiDataElement> data_elements = df.get_data_elements();
    
	// DICOM tag (0010,0010): patient name
	if( data_elements.containsKey(1048592)) {
	  _jl_patient_name.setText( data_elements.get( 1048592 ).get_value_as_string() );
	} else {
      _jl_patient_name.setText( "---" );	
	}
	
	// DICOM tag (0008,0020): study date
	if( data_elements.containsKey(524320)) {
	  // The stored value is read as an eight-digit year-month-day and then formatted in the
	  // default locale's date style.
	  try {
	    SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd" );
	    Date date = sdf.parse( data_elements.get( 524320 ).get_value_as_string() );
	    date_str = DateFormat.getDateInstance().format( date );
	    _jl_study_date.setText( date_str );
	  } catch (Exception ex) {
	    // On a parse failure the error is reported and the label keeps its previous text.
	    YaDiV.report( YaDiV.ReportType.REPORT_ERROR, "Unhandled Excpetion in ToolInfo::update:content" + ex);
	  }
	  
	} else {
      _jl_study_date.setText( "---" );	
	}
    
    // Long paths are shortened to 30 characters so they fit the label.
    _jl_content_path.setText( Helper.truncate_file_name( is.get_dir_name(), 30 ));
    _jl_study_uid.setText( is.get_study_instance_uid() );
    _jl_series_uid.setText( is.get_series_instance_uid() );
    
    
    // Shows the slice count first, then the in-plane size, for example "120 (512 x 512)".
    _jl_images.setText( is.get_dim_z()+" ("+is.get_dim_x() + " x " + is.get_dim_y()+")" );
    _jl_content_img_depth.setText( ""+is.get_voxel_value_range() );
    _jl_spacing.setText( "("+defo.format( is.get_x_spacing() ) + "; " + defo.format( is.get_y_spacing() ) +"; "+ defo.format( is.get_z_spacing() ) +  ")" );
    // Shows the raw class value followed by its description in parentheses.
    _jl_sop_media_class.setText( is.get_sop_media_class()+ " (" + DiDi.get_sop_media_descr( is.get_sop_media_class() ) + ")");
  }
    

  //yobservable
  @Override
  public void update( YObservable o, Message m ) {
    // Any other message type is ignored.
    if( m._type == ImageStack.M_LOADING_FIRST_IMAGE ) {
      update_content();
    } else if( m._type == ImageStack.M_RESIZE_END ) {
      update_content();
    }
  }
}
