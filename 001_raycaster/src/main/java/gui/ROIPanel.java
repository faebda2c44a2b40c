/*
 * Panel that edits the window center and window width used by BGImageRenderer2d, bound either to
 * one renderer's options or, when the renderer is null, to the class-wide options. Two option
 * sliders, a histogram of the loaded stack and three buttons that derive center and width from
 * seeds or from the histogram all work on the same Settings entries. The panel observes the
 * ImageStack: the end of loading resets slider ranges and values through init_values, and seed
 * selection changes switch the seed buttons on or off. Values written from voxel data are scaled
 * by the stack's slope and intercept.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.TitledBorder;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserverWantsAWTThread;

import renderer.BGImageRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JIntegerOptionTFSlider;
import settings.Settings;

@SuppressWarnings("serial")
public final class ROIPanel extends GMPanel implements YObserverWantsAWTThread
{
	/**
	 * Slider bound to OPT_W_CENTER of the renderer, or of the class when no renderer is given.
	 */
	private final JIntegerOptionTFSlider _jtf_wcenter;
	private final JIntegerOptionTFSlider _jtf_wwidth;
	private final JBoolOptionCheckbox _jbocb_show_all;
	private final JBoolOptionCheckbox _jbocb_use_log;
	
	
	/**
	 * Null selects the class-wide options in every branch of this panel.
	 */
	private final BGImageRenderer2d _ir2d;
	
	private final HistoPanel _hp;

	private final JButton _jb_use_seed_range;
	private final JButton _jb_center_to_seed;
	private final JButton _jb_use_histo_range;
	
	/**
	 * Runs after a stack finishes loading. Voxel range is used only in STATE_LOADED; any other state
	 * gives a maximum of 0.
	 */
	private final void init_values()
	{
		ImageStack is = MasterControl.get_is();
		int max_pixel_value;
		if ( is.get_state() == ImageStack.STATE_LOADED )
		{
			max_pixel_value = is.get_voxel_value_range();
		}
		else
		{
			max_pixel_value = 0;
		}
		int intercept = is.get_intercept();
		int slope = is.get_slope();
		
		// Example: a value range of 4095, slope 1 and intercept -1024 give a center range of
		// -1024..4095 and a width range of 1..8190.
		int wcenter_min = 0+intercept;
		int wcenter_max = max_pixel_value*slope;
		
		int wwidth_min = 1;
		int wwidth_max = 2*max_pixel_value*slope;
		
		_jtf_wcenter.setMinimum( wcenter_min );
		_jtf_wcenter.setMaximum( wcenter_max );
		_jtf_wwidth.setMinimum( wwidth_min );
		_jtf_wwidth.setMaximum( wwidth_max );
		
		// Values are re-read from Settings, so the sliders show what the option currently holds.
		if ( _ir2d == null )
		{
			_jtf_wcenter.setValue( Settings.get_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER ) );
			_jtf_wwidth.setValue( Settings.get_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH ) );
		}
		else
		{
			_jtf_wcenter.setValue( Settings.get_int_option( _ir2d, BGImageRenderer2d.OPT_W_CENTER ) );
			_jtf_wwidth.setValue( Settings.get_int_option( _ir2d, BGImageRenderer2d.OPT_W_WIDTH ) );
		}
		
	}
	
	
	public ROIPanel( BGImageRenderer2d ir2d, boolean border, String title_text )
	{
		_ir2d = ir2d;
		// The stack state is read once here, only to choose the initial slider maxima.
		int state = MasterControl.get_is().get_state();
		
		_jb_center_to_seed = new JButton( "Center to Seed" );
		_jb_center_to_seed.setToolTipText( "Sets the Center of the ROI Window to the mean value of the selected seed(s)" );
		_jb_center_to_seed.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				ImageStack is = MasterControl.get_is();
				RegularGrid3i vc = is.get_voxel_cube();
				LinkedList<Voxel> seeds = is.get_seeds();
				// This button is not disabled at construction, so the guard covers clicks before
				// any seed is selected.
				if ( seeds.isEmpty() )
				{
					return;
				}
				// find the min and max values of the selected seeds
				Iterator<Voxel> si = seeds.iterator();
				Voxel v = si.next();
				// The first seed sets both min and max, so a single seed gives min equal to max
				// and the center is its own value.
				int min = vc.get( v._x, v._y, v._z );
				int max = vc.get( v._x, v._y, v._z );
				while ( si.hasNext() )
				{
					v = si.next();
					if ( min > vc.get( v._x, v._y, v._z ) )
					{
						min = vc.get( v._x, v._y, v._z );
					}
					if ( max < vc.get( v._x, v._y, v._z ) )
					{
						max = vc.get( v._x, v._y, v._z );
					}
				}
				int intercept = is.get_intercept();
				int slope = is.get_slope();
				// Midpoint in raw values, truncated: min 100 and max 301 give 250; with slope 2
				// and intercept -1000 the stored center is -500. Only the center changes; the
				// width is kept.
				int center = min + (max-min)/2;
				center = center*slope+intercept;
				
				if ( _ir2d == null )
				{
					Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, center );
				}
				else
				{
					Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_CENTER, center );
				}
			}
		});
		
		_jb_use_histo_range = new JButton( "Use Histogram Range" );
		_jb_use_histo_range.setToolTipText( "Use the minimum and maximum value of the histogram as minimum and maximum for the ROI window" );
		_jb_use_histo_range.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				ImageStack is = MasterControl.get_is();
				// The range is taken from the first and last non-empty bins of the stack
				// histogram.
				VoxelCubeHistogram vch = is.get_vch();
				// lowest and highest non-empty histogram bins
				int min = vch._min_nonzero_index;
				int max = vch._max_nonzero_index;
				
				int intercept = is.get_intercept();
				int slope = is.get_slope();
				int center = min + (max-min)/2;
				center = center*slope+intercept;

				if ( _ir2d == null )
				{
					Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, center );
					// The width is max-min in raw units without the slope; e.g. bins 20 and 220
					// give width 200 and center 120*slope+intercept.
					Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, max-min );
				}
				else
				{
					Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_CENTER, center );
					Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_WIDTH, max-min );
				}
			}
		});
		
		_jb_use_seed_range = new JButton( "Use Seed Range" );
		_jb_use_seed_range.setToolTipText( "Use the minum and maximum value of the selected seeds as minimum and maximum for the ROI window" );
		_jb_use_seed_range.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				ImageStack is = MasterControl.get_is();
				RegularGrid3i vc = is.get_voxel_cube();
				// There is no empty check: with no seeds si.next() would throw, so this depends on
				// the button being enabled only while more than one seed is selected.
				LinkedList<Voxel> seeds = is.get_seeds();
				
				// find the min and max values of the selected seeds
				Iterator<Voxel> si = seeds.iterator();
				Voxel v = si.next();
				int min = vc.get( v._x, v._y, v._z );
				int max = vc.get( v._x, v._y, v._z );
				while ( si.hasNext() )
				{
					v = si.next();
					if ( min > vc.get( v._x, v._y, v._z ) )
					{
						min = vc.get( v._x, v._y, v._z );
					}
					if ( max < vc.get( v._x, v._y, v._z ) )
					{
						max = vc.get( v._x, v._y, v._z );
					}
				}
				int intercept = is.get_intercept();
				int slope = is.get_slope();
				int center = min + (max-min)/2;
				center = center*slope+intercept;			
				
				if ( _ir2d == null )
				{
					Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, center );
					Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, max-min );
				}
				else
				{
					Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_CENTER, center );
					Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_WIDTH, max-min );
				}
			}
		});
		// Starts disabled; update enables it once more than one seed is selected.
		_jb_use_seed_range.setEnabled( false );

		// Fallback upper bound used unless the stack is in STATE_PRE_LOAD.
		int cmax = 10;
		int wmax = 10;
		if ( _ir2d == null )
		{
			// In STATE_PRE_LOAD the slider maximum is twice the current option, e.g. center 40 gives 80.
			// Otherwise it stays 10 until init_values sets ranges after loading.
			if ( state == ImageStack.STATE_PRE_LOAD )
			{
				cmax = 2 * Settings.get_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER );
				wmax = 2 * Settings.get_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH );
			}
			_jtf_wcenter = new JIntegerOptionTFSlider( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, 0, cmax );
			_jtf_wwidth = new JIntegerOptionTFSlider( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, 0, wmax );
		}
		else
		{
			if ( state == ImageStack.STATE_PRE_LOAD )
			{
				cmax = 2 * Settings.get_int_option( _ir2d, BGImageRenderer2d.OPT_W_CENTER );
				wmax = 2 * Settings.get_int_option( _ir2d, BGImageRenderer2d.OPT_W_WIDTH );
			}
			_jtf_wcenter = new JIntegerOptionTFSlider( _ir2d, BGImageRenderer2d.OPT_W_CENTER, 0, cmax );
			_jtf_wwidth = new JIntegerOptionTFSlider( _ir2d, BGImageRenderer2d.OPT_W_WIDTH, 0, wmax );
		}
		
		String name;
		if ( _ir2d == null )
			name = "IRGlobal";
		else
			name = new StringBuilder( "IR" ).append( _ir2d.get_name() ).toString();
		// The histogram is named "IRGlobal" for the class-wide options or "IR" plus the renderer
		// name, so each renderer's panel gets its own name.
		_hp = new HistoPanel( MasterControl.get_is().get_vch(), name );
		_hp.setPreferredSize( new Dimension( 400, 80 ) );
		
		// These checkboxes edit options owned by the histogram panel, not by the renderer.
		_jbocb_show_all = new JBoolOptionCheckbox( _hp, HistoPanel.OPT_SHOW_ALL );
		_jbocb_use_log = new JBoolOptionCheckbox( _hp, HistoPanel.OPT_USE_LOG );

		
		// Copies a width typed into the slider's text field (JTF_CHANGE events) into Settings,
		// using the same renderer-or-class choice as the buttons.
		_jtf_wwidth.addPropertyChangeListener( new PropertyChangeListener()
		{

			@Override
			public void propertyChange( PropertyChangeEvent propertyChangeEvent )
			{
				String property = propertyChangeEvent.getPropertyName();
				if ( JTFSliderInt.JTF_CHANGE.equals( property ) )
				{
					// The event value is cast to Integer and unboxed.
					int window_width = (Integer)propertyChangeEvent.getNewValue();
					if ( _ir2d == null )
					{
						Settings.set_class_int_option( BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, window_width );
					}
					else
					{
						Settings.set_int_option( _ir2d, BGImageRenderer2d.OPT_W_WIDTH, window_width );
					}
				}
			}
		} );
		
		// Names given to add must match the ::name:: markers in the layout string.
		GMPanel yp_buttons = new GMPanel();
		yp_buttons.add( "_jb_use_seed_range", _jb_use_seed_range );
		yp_buttons.add( "_jb_center_to_seed", _jb_center_to_seed );
		yp_buttons.add( "_jb_use_histo_range", _jb_use_histo_range );
		yp_buttons.set_layout( "<table cellpadding='2' border='0' width='100%'>"
				 + "  <tr>"
				 + "    <td width='1%' fill='horizontal'>::_jb_use_histo_range::</td>"
				 + "    <td width='97%'> </td>"
				 + "    <td width='1%' fill='horizontal'>::_jb_center_to_seed::</td>"
				 + "    <td width='1%' fill='horizontal'>::_jb_use_seed_range::</td>"
				 + "  </tr>"
				 + "</table>" );
		
		
		add( "_jtf_wcenter", _jtf_wcenter );
		add( "_jtf_wwidth", _jtf_wwidth );
		add( "yp_buttons", yp_buttons );
		add( "_hp", _hp );
		add( "_jbocb_show_all", _jbocb_show_all );
		add( "_jbocb_use_log", _jbocb_use_log );
		
		set_layout( "<table width='100%' cellpadding='2' border='0'>"
				 + "  <tr>"
				 + "    <td colspan='2' fill='both'>::_hp::</td>"
				 + "  </tr>"
				 + "<tr>"
				 + "    <td width='1%'>Window Center:</td>"
				 + "    <td width='99%' fill='horizontal'>::_jtf_wcenter::</td>"
				 + "  </tr>"
				 + "<tr>"
				 + "    <td width='1%'>Window Width:</td>"
				 + "    <td width='99%' fill='horizontal'>::_jtf_wwidth::</td>"
				 + "  </tr>"
				 + "<tr>"
				 + "    <td colspan='2' fill='horizontal'>::yp_buttons::</td>"
				 + "  </tr>"
				 + "</table>" );

		if ( border )
		{
			this.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), title_text, TitledBorder.CENTER, TitledBorder.TOP ) );
		}
		
		
		// Passes the renderer on, which is null for the global panel.
		_hp.set_renderer( ir2d );
		
		// Registered only after every field is assigned, so update and init_values find all
		// sliders and buttons in place.
		MasterControl.get_is().addObserver( this, "ROIPanel()" );
	}

	/**
	 * Only two message types matter; any other message is ignored.
	 */
	@Override
	public final void update( YObservable o, Message m )
	{
		if ( m._type == ImageStack.M_LOADING_END )
		{
			init_values();
		}
		else if ( m._type == ImageStack.M_SELECTXYZ )
		{
			// One seed is enough for a center; a range needs at least two, so exactly one seed
			// enables only Center to Seed.
			if ( MasterControl.get_is().get_seeds().size() >= 1 )
			{
				_jb_center_to_seed.setEnabled( true );
			}
			else
			{				
				_jb_center_to_seed.setEnabled( false );
			}
			
			if ( MasterControl.get_is().get_seeds().size() > 1 )
			{
				_jb_use_seed_range.setEnabled( true );
			}
			else
			{				
				_jb_use_seed_range.setEnabled( false );
			}
		}
	}
}
