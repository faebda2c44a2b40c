package raycaster.gui;

import gui.SegSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import main.ImageStack;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.YObservable;

/**
 * Segment selector whose first list entry (index 0) is always ALL_VOXELS_SEGMENT. That entry
 * cannot be moved or disabled, and every other segment stays below it.
 */
public final class SegSelectorWithAllVoxelsSegment extends SegSelector
{

  private final SegmentService _segment_service;

  /** Constructor */
  public SegSelectorWithAllVoxelsSegment(final SegmentService segment_service)
  {
    // Store references
   _segment_service = segment_service;
    
    // Add up button
    final JButton up_button = new JButton("Up");
    up_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        move_selected_segment_up();
      }
    });    

    // Add down button
    final JButton down_button = new JButton("Down");
    down_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        move_selected_segment_down();
      }
    });
    
    // Add check box
    final JCheckBox enable_box = new JCheckBox("Enabled", true);
    enable_box.setEnabled(false); // is only enabled, when the ALL_VOXELS_SEGMENT is NOT selected
    enable_box.addChangeListener(new ChangeListener()  {
      public void stateChanged(ChangeEvent e) {
        Segment selected_segment = get_selected_segment();
        boolean is_active = ((JCheckBox)e.getSource()).isSelected(); // Current state of the checkbox
        // This also fires when the list listener calls setSelected on a selection change. The
        // shown state is then written back to the service, which notifies its observers.
        _segment_service.set_active(selected_segment, is_active);
      }
    });
    
    // Set up panel and add to south
    final JPanel panel = new JPanel();
    panel.add(up_button);
    panel.add(down_button);
    panel.add(enable_box);
    add(panel, BorderLayout.SOUTH);
    
    // Add change listener and switch the up/down/enabled buttons on/off depending on the selected segment
    _jl_seg_list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Enable the move buttons depending on the selected position
        int selectedIndex = get_selected_index();
        // This is never null here (see get_selected_segment), so the service lookup below always
        // receives a segment.
        Segment selected_segment = get_selected_segment();
        if (indexIsUpMoveable(selectedIndex)) {
          up_button.setEnabled(true);
        } else {
          up_button.setEnabled(false);
        }
        if(indexIsDownMoveable(selectedIndex)) {
          down_button.setEnabled(true);
        } else {
          down_button.setEnabled(false);
        }
        // Checkbox of the current state
        enable_box.setSelected(_segment_service.is_active(selected_segment));
        // Disable check box when the ALL_VOXELS_SEGMENT is selected
        if(is_all_voxels_segment_selected()) {
          enable_box.setEnabled(false);
        } else {
          enable_box.setEnabled(true);
        }
      }
    });
  }
    
  private int get_selected_index() {
    return _jl_seg_list.getSelectedIndex();
  }
  
  private boolean is_all_voxels_segment_selected() {
    // With no selection the index is -1, which counts as selected, as in get_selected_segment.
    if (get_selected_index() <= 0) {
      // The "All voxels" segment is the first segment in the selector and is always equal to 0
      return true;
    }
    return false;
  }
  
  /** Adds the "All voxels" segment. */
  @SuppressWarnings({"unchecked"})
  private void addAllVoxelsSegment() {
    // Add the fixed "All voxels" segment at the first location of the segment selector list
    update(null, new Message(ImageStack.M_NEW_SEGMENT, SegmentService.ALL_VOXELS_SEGMENT));
    // Select the added segment
    setSelectedIndex(0);
  }
  
  /** Return the selected segment */
  @Override
  public Segment get_selected_segment() {
    // With no selection this falls back to ALL_VOXELS_SEGMENT, so this override never returns
    // null.
    Segment segment = super.get_selected_segment();
    if (segment != null) {
      return segment;
    } else {
      return SegmentService.ALL_VOXELS_SEGMENT;
    }
  }
  
  /** Moves the selected segment up */
  private void move_selected_segment_up() {
    int index = get_selected_index();
    if (indexIsUpMoveable(index)) {
      // Removing and re-inserting one place higher swaps the segment with its upper neighbour.
      // Example: the segment at 3 is removed and inserted at 2, and the former element at 2 shifts
      // to 3.
      Segment swap_segment = _seg_list_model.elementAt(index);
      _seg_list_model.remove(index); // Delete segment
      _seg_list_model.insertElementAt(swap_segment, index-1);
      // Removing the element drops the list selection, so the moved segment is selected again.
      _jl_seg_list.setSelectedIndex(index-1); // Makes sure that the moved segment is also selected (otherwise there was no selection) 
    }
  }
  
  /** Index can be moved up */
  private boolean indexIsUpMoveable(int index) {
    // Index 1 is excluded because moving it up would swap it with the fixed "All voxels" entry at
    // 0. This also rejects 0 and -1 (no selection).
    if (index > 1) {
      return true;
    }
    return false;
  }
  
  /** Moves the selected segment down */
  private void move_selected_segment_down() {    
    int index = get_selected_index();
    if (indexIsDownMoveable(index)) {
      Segment swap_segment = _seg_list_model.elementAt(index);
      _seg_list_model.remove(index); // Delete segment
      _seg_list_model.insertElementAt(swap_segment, index+1);
      _jl_seg_list.setSelectedIndex(index+1); // Makes sure that the moved segment is also selected (otherwise there was no selection) 
    }
  }
  
  /** Index can be moved down */
  private boolean indexIsDownMoveable(int index) {
    // The last entry cannot move further down, and index 0 is excluded so the "All voxels" entry
    // stays first; -1 (no selection) is excluded too.
    if (index < (_seg_list_model.getSize()-1)) {
      if (index > 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns only active segments, in the selector's display order, so Up/Down reordering carries
   * into the result. The service throws for segments it does not know.
   */
  @SuppressWarnings("unchecked")
  public List<Segment> get_segment_list() {
    // Add the active segments to the segment list
    final List<Segment> segment_list = new ArrayList<Segment>();
    for (Enumeration e = _seg_list_model.elements(); e.hasMoreElements();) {      
      Segment segment = (Segment) e.nextElement();
      if (_segment_service.is_active(segment)) {
        segment_list.add(segment);
      }
    }
    return segment_list;
  }
  
  @Override
  public final void update(final YObservable o, final Message m)
  {
    
    if(m._type == ImageStack.M_CLEAR ||
       m._type == ImageStack.M_LOADING_START)
    {
      // The superclass handles the clear first, so the "All voxels" entry added afterwards lands
      // at index 0.
      super.update(o, m);
      // Add the "all voxels" segment to the selector
      addAllVoxelsSegment();
    }
    else if(m._type == ImageStack.M_NEW_SEGMENT)
    {
      final Segment seg = (Segment)m._obj;
      // Do not allow temp segment to be added
      if(!ToolSegGen.TMP_SEG_NAME.equals(seg.get_name()))
      {
        // New segments are appended directly instead of going through the superclass, so they
        // always follow the "All voxels" entry.
        _seg_list_model.addElement(seg);
      }
    }
    else
    {
      super.update(o, m);
    }
  }
}
