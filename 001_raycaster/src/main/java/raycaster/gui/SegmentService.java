package raycaster.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.SegmentNormalMerger;

/** Stores segment specific settings */
public final class SegmentService extends YObservable implements YObserver {
  
  /** Internal state of each segment */
  private static final class SegmentState {
    /**
     * Defaults for a newly added segment: active, surface opacity 0, global normal merger, no
     * surface rendering, backplane shown.
     */
    private boolean _active = true;                                        // Active
    private float _surface_opacity = 0f;                                   // Surface opacity
    private SegmentNormalMerger _normal_merger = SegmentNormalMerger.GLOBAL_NORMAL; // Merger type
    private boolean _surface_rendering = false;                            // Isosurface rendering
    private boolean _show_backplane = true;                                // Show backplane
    /** Segment active */
    public boolean is_active() {
      return _active;
    }
    /** Segment active setter */
    public void set_active(boolean active) {
      _active = active;
    }
    /** Surface opacity */
    public float get_surface_opacity() {
      return _surface_opacity;
    }
    /** Surface opacity setter */
    public void set_surface_opacity(float surfaceOpacity) {
      this._surface_opacity = surfaceOpacity;
    }
    /** Normal merger */
    public SegmentNormalMerger get_normal_merger() {
      return _normal_merger;
    }
    /** Normal merger setter */
    public void set_normal_merger(SegmentNormalMerger normalMerger) {
      this._normal_merger = normalMerger;
    }
    /** Isosurface rendering setter */
    public void set_surface_rendering(boolean _surface_rendering) {
      this._surface_rendering = _surface_rendering;
    }
    /** Isosurface rendering */
    public boolean is_surface_rendering() {
      return _surface_rendering;
    }
    /** Show backplane setter */
    public void set_show_backplane(boolean _show_backplane) {
      this._show_backplane = _show_backplane;
    }
    /** Isosurface backplane */
    public boolean is_show_backplane() {
      return _show_backplane;
    }
  }
  
  /**
   * The segment list model of the service is a combination of a ListModel and
   * an Iterable ({@link SegmentService#get_segment_list_model()} and {@link
   * #iterator()}). This makes it possible to use the model in
   * Swing and also do simple iteration.
   */
  private final class SegmentListModel implements ListModel, Iterable<Segment>
  {
    /**
     * The order of this list is both the display order and the order returned by get_segment_list.
     */
    private final List<Segment> _segment_list;  // Segment list
    private final Set<ListDataListener> _data_listeners; // Segment data listeners
    
    /** Initializes the collections */
    {
      _segment_list = new ArrayList<Segment>();
      _data_listeners = new HashSet<ListDataListener>();
    }
    
    /** Adds a list data listener */
    public void addListDataListener(final ListDataListener listener)
    {
      _data_listeners.add(listener);
    }    

    /** Segment at index */
    public Object getElementAt(int index)
    {
      return _segment_list.get(index);
    }

    /** List size */
    public int getSize()
    {
      return _segment_list.size();
    }

    /** Removes a list data listener */
    public void removeListDataListener(final ListDataListener listener)
    {
      _data_listeners.remove(listener);
    }

    /** Notifies list data listeners */
    public void notify_list_data_listeners(final ListDataEvent event)
    {
      // Additions and removals go to intervalAdded and intervalRemoved, every other change to
      // contentsChanged.
      for(final ListDataListener listener : _data_listeners)
      {
        if (event.getType() == ListDataEvent.INTERVAL_ADDED)
          listener.intervalAdded(event);
        else if (event.getType() == ListDataEvent.INTERVAL_REMOVED)
          listener.intervalRemoved(event);
        else
          listener.contentsChanged(event);
      }
    }

    /** Iterator */
    public Iterator<Segment> iterator()
    {
      return _segment_list.iterator();
    }
    
    /** Adds a segment */
    public void add(final Segment segment)
    {
      // The size is read before adding, so it equals the new element's index. Example: with 3
      // segments, the new one is at 2..2 → 3..3.
      final int insert_position = _segment_list.size();
      _segment_list.add(segment);
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, insert_position, insert_position));
    }
    
    /** Removes a segment */
    public void remove(final Segment segment)
    {
      // The index is read before removal. If the segment is not listed, nothing is removed and the
      // event carries -1.
      final int remove_position = _segment_list.indexOf(segment);
      _segment_list.remove(segment);
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, remove_position, remove_position));
    }
    
    /** Clears the segment list */
    public void clear()
    {
      // On an empty list the reported interval is 0..-1.
      final int last_item_removed = _segment_list.size() - 1;
      _segment_list.clear();
      notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, last_item_removed));
    }
    
    /** Moves a segment up */
    public void move_segment_up(final Segment segment)
    {
      // Swaps with the neighbour above; the event covers both positions. Example: position 2 swaps
      // with 1, event range 2..1.
      final int segment_position = _segment_list.indexOf(segment);
      final int swap_position = segment_position - 1;
      Collections.swap(_segment_list, segment_position, swap_position);
      notify_list_data_listeners(
        new ListDataEvent(
          this,
          ListDataEvent.CONTENTS_CHANGED,
          segment_position,
          swap_position));
    }
    
    /** Moves a segment down */
    public void move_segment_down(final Segment segment)
    {
      final int segment_position = _segment_list.indexOf(segment);
      final int swap_position = segment_position + 1;
      Collections.swap(_segment_list, segment_position, swap_position);
      notify_list_data_listeners(
        new ListDataEvent(
          this, 
          ListDataEvent.CONTENTS_CHANGED, 
          segment_position, 
          swap_position));
    }
  }

  /**
   * Registered once, when the class loads.
   */
  public static final int M_SEGMENT_STATE_CHANGED = Message.register_message("Segment state changed");  // Segment state change message
  /**
   * A single shared instance that other classes compare by reference. It is re-added as the first
   * segment on every clear.
   */
  public static final Segment ALL_VOXELS_SEGMENT = new Segment("All Voxels", 0, 0, 0);  // Segment that selects all voxels
  
  private final Map<Segment, SegmentState> _segment_states;  // Segment states in a map
  private final SegmentListModel _segment_list_model;        // Segment list model

  static
  {
    // Black is the display colour of the "All voxels" entry.
    ALL_VOXELS_SEGMENT.set_color(Color.BLACK.getRGB());
  }
  
  /** Initializes the state map and the list model */
  {
    _segment_states = new HashMap<Segment, SegmentState>();
    _segment_list_model = new SegmentListModel();
  }
  
  /** Constructor */
  SegmentService() {
    // Observes the image stack to receive clear, load and segment add/delete messages.
    MasterControl.get_is().addObserver(this, "SegmentService()");
  }  
  
  /** Notifies the observers */
  private void notify_observers(final Segment segment)
  {
    final Message message = new Message(M_SEGMENT_STATE_CHANGED, segment);
    // Every setter notifies with the changed segment, so observers can refresh just that one.
    setChanged();
    super.notifyObservers(message);
  }

  /** Returns the SegmentState for the segment */
  private SegmentState get_segment_state(final Segment segment)
  {
    // Segments without a state cause a NullPointerException naming the segment. Every getter and
    // setter below passes this on.
    final SegmentState state = _segment_states.get(segment);
    if(null == state)
    {
      throw new NullPointerException("Segment '"+segment+"' not found");
    }
    else
    {
      return state;
    }
  }

  /** Returns active state for the segment */
  public boolean is_active(final Segment segment)
  {
    final SegmentState state = get_segment_state(segment);
    return state.is_active();
  }

  /** Sets the segment active */
  public void set_active(final Segment segment, final boolean active)
  {
    final SegmentState state = get_segment_state(segment);
    state.set_active(active);
    notify_observers(segment);
  }

  /** Returns the merger for the segment */
  public SegmentNormalMerger get_segment_normal_merger(final Segment segment)
  {
    final SegmentState state = get_segment_state(segment);
    return state.get_normal_merger();
  }

  /** Sets the merger for the segment */
  public void set_segment_normal_merger(final Segment segment, final SegmentNormalMerger merger)
  {
    final SegmentState state = get_segment_state(segment);
    state.set_normal_merger(merger);
    notify_observers(segment);
  }

  /** Sets surface opacity for the segment */
  public void set_surface_opacity(final Segment segment, final float opacity)
  {
    final SegmentState state = get_segment_state(segment);
    state.set_surface_opacity(opacity);
    notify_observers(segment);
  }

  /** Returns surface opacity for the segment */
  public float get_surface_opacity(final Segment segment)
  {
    final SegmentState state = get_segment_state(segment);
    return state.get_surface_opacity();
  }

  /** Sets surface rendering for the segment */
  public void set_surface_rendering(final Segment segment, boolean surface_rendering)
  {
    final SegmentState state = get_segment_state(segment);
    state.set_surface_rendering(surface_rendering);
    notify_observers(segment);
  }
  
  /** Sets show backplane for the segment */
  public void set_show_backplane(final Segment segment, boolean show_backplane)
  {
    final SegmentState state = get_segment_state(segment);
    state.set_show_backplane(show_backplane);
    notify_observers(segment);
  }
  
  public boolean is_surface_rendering(final Segment segment)
  {
    final SegmentState state = get_segment_state(segment);
    return state.is_surface_rendering();
  }
  
  public boolean is_show_backplane(final Segment segment)
  {
    final SegmentState state = get_segment_state(segment);
    return state.is_show_backplane();
  }
  
  /** List of segments */
  public List<Segment> get_segment_list()
  {
    final List<Segment> segment_list = new ArrayList<Segment>();
    // Every listed segment has a state, because add_segment creates both together.
    for( final Segment segment : _segment_list_model )
    {
      final SegmentState state = get_segment_state(segment);
      if(state.is_active())
      {
        segment_list.add(segment);
      }
    }
    return segment_list;
  }

  /** Returns the segment list model */
  public ListModel get_segment_list_model() {
    return _segment_list_model;
  }  
  
  /** Updates the segment list model */
  public void update(final YObservable observable, final Message message) {
    if(message._type == ImageStack.M_CLEAR ||
       message._type == ImageStack.M_LOADING_START)
    {
      // Clearing and starting a load both reset to a list holding only ALL_VOXELS_SEGMENT.
      clear_segments();
    }
    else if(message._type == ImageStack.M_NEW_SEGMENT)
    {
      final Segment segment = (Segment)message._obj;
      // Do not allow temp segment to be added
      if(segment.get_name() != ToolSegGen.TMP_SEG_NAME)
      {
        add_segment(segment);
      }
    }
    else if(message._type == ImageStack.M_DEL_SEGMENT)
    {
      Segment segment = (Segment) message._obj;
      remove_segment(segment);
    }
  }
  
  /** Adds a segment */
  private void add_segment(final Segment segment) {
    // Add to list model and create SegmentState repository
    _segment_list_model.add(segment);
    // The list listeners are notified before this state exists, so a listener that queries the
    // service during that notification gets the exception.
    _segment_states.put(segment, new SegmentState());
  }
  
  /** Clears segments */
  private void clear_segments() {
    // Clear repository and list model and add "all voxels segment"
    _segment_states.clear();
    _segment_list_model.clear();
    // Re-adding after the clear keeps ALL_VOXELS_SEGMENT at index 0.
    add_segment(ALL_VOXELS_SEGMENT);
  }
  
  /** Removes a segment */
  private void remove_segment(final Segment segment) {
    // Remove segment from list model and segment repository
    _segment_states.remove(segment);
    // The state is removed before the list notifies its listeners, so they can no longer query the
    // removed segment.
    _segment_list_model.remove(segment);
  }
  
  /** Moves a segment up */
  public void move_segment_up(final Segment segment)
  {
    _segment_list_model.move_segment_up(segment);
  }  

  /** Moves a segment down */
  public void move_segment_down(final Segment segment)
  {
    _segment_list_model.move_segment_down(segment);
  }
}
