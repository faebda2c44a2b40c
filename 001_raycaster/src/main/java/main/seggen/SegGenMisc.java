/*
 * Provides a segment-editing panel with bit operations on the segment's BitCube (shrink, grow,
 * invert, and mirror along each axis) and a connectivity tool set that splits the segment into
 * 6-connected parts. Part detection scans the cube once and records one seed voxel and one voxel
 * count per part. Border detection then flood-fills again from each seed to record two flags per
 * part, and the delete actions flood-fill the chosen parts into a mask that is applied to the
 * segment. The four part lists are parallel and indexed by part number, so every step that adds or
 * removes entries keeps them aligned. The flood fills run on RSThread workers, and a
 * segment-change message resets the tool panel and discards stale part data.
 */
package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import valnorix.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.YaDiV;

import misc.StopWatch;
import misc.Voxel;
import misc.VoxelQueue;
import misc.grid.BitCube;
import misc.grid.N6Iterator;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.Settings;

import threads.RSThread;

/**
 * Relies on SegGen for the _seg segment, the _bb_min/_bb_max values and the base update handling;
 * the constructor registers this panel as an observer of _seg so segment changes reach update.
 */
public class SegGenMisc extends SegGen
{
   /**
    * Created once in the constructor and reset from update whenever the observed segment reports a
    * change.
    */
   private final ConnectivityTools _gmp_connect_tools;
   
   /**
    * Holds the part lists and all connectivity actions; every action reads or writes the lists of
    * this one instance, and set_status decides which sub-panels are usable from which lists are
    * currently valid.
    */
   private class ConnectivityTools extends GMPanel
   {
      private final GMPanel _gmp_connect = new GMPanel();
      private final GMPanel _gmp_border  = new GMPanel();
      
      /**
       * Default minimum part size put into the size field; parts with fewer voxels than the
       * field's value are removed by the size button.
       */
      private final int      MAGIC_SIZE       = 42;
      private final JButton      _jb_gen_connect                = new JButton("Calculate Connectivity");
      private final JButton      _jb_gen_contact                = new JButton("Calculate Border Contact");
      private final JButton      _jb_export_stats               = new JButton("Export Statistics");
      private final JButton      _jb_remove_smaller             = new JButton("go");
      private final JButton      _jb_remove_border_by_value     = new JButton("go");
      private final JButton      _jb_remove_border_by_bounds     = new JButton("go");
      
      private final JTextField   _jtf_minsize_value = new JTextField(Integer.toString(MAGIC_SIZE));
      private final JTextField   _jtf_border_value  = new JTextField("0");
      private final JCheckBox _jcb_volume_border  = new JCheckBox("Volume Border", true);
      
      private final JLabel       _jl_border_value = new JLabel("Border Value");
      
      /**
       * Parallel per-part lists where entry i of each describes the same part: seeds and sizes
       * come from detect_connected_parts, and the two border lists come from detect_border and
       * stay empty until it has run.
       */
      private final ArrayList<Voxel> _part_seeds   = new ArrayList<Voxel>();
      private final ArrayList<Integer> _part_sizes   = new ArrayList<Integer>();
      private final ArrayList<Boolean> _part_volume_borders = new ArrayList<Boolean>();
      private final ArrayList<Boolean> _part_value_borders  = new ArrayList<Boolean>();
      
      /**
       * Set by the delete workers right before they announce new segment data, so the next
       * set_status call is skipped once and the freshly pruned lists are kept instead of being
       * cleared.
       */
      private boolean _just_updated = false;
      
      /**
       * connect says the seed and size lists are valid, border says the two flag lists are valid;
       * a false value clears the matching lists and disables the controls that depend on them.
       */
      public void set_status(boolean connect, boolean border)
      {
         // Consumes the one-shot skip left by a delete worker; update calls set_status(false,
         // false) on each segment change, which would otherwise wipe the lists that delete_parts
         // has just trimmed.
         if (_just_updated)
            _just_updated = false;
         else
         {
            if (!connect)
            {
               _part_seeds.clear();
               _part_sizes.clear();
            }
            if (!border)
            {
               _part_volume_borders.clear();
               _part_value_borders.clear();
            }
            
            // Disables the outer panel itself, while the sub-panels and buttons below get their
            // own states.
            setEnabled(false);
            
            _gmp_connect.setEnabled(connect);
            _gmp_border.setEnabled(border);
         
            _jb_gen_connect.setEnabled(true);
            // Border detection flood-fills from the stored seeds, so it is offered only once parts
            // are known.
            _jb_gen_contact.setEnabled(connect);
            _jtf_border_value.setEnabled(connect);
            _jl_border_value.setEnabled(connect);
            // Export needs both kinds of data, because export_statistics walks the size list and
            // both flag lists in lockstep.
            _jb_export_stats .setEnabled(connect&border);
         }
      }
      
      /**
       * Wires each button to its action and builds three nested layouts; it ends with
       * set_status(false, false), so Calculate Connectivity is the only action that starts
       * enabled.
       */
      public ConnectivityTools()
      {
         _jb_gen_connect.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  detect_connected_parts(_seg);
               }
            });
         
         _jb_gen_contact.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // The border value is read from the text field at click time; Integer.parseInt
                  // throws on non-numeric text, and then no worker is started.
                  detect_border(_seg, Integer.parseInt(_jtf_border_value.getText()));
               }
            });
         
         _jb_export_stats.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  export_statistics();
               }
            });
         
         _jb_remove_smaller.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // With the default 42, a part of 41 voxels is removed and a part of 42 voxels
               // stays; non-numeric text makes parseInt throw before any work starts.
               delete_small_parts(Integer.parseInt(_jtf_minsize_value.getText()));
            }
         });
         
         _jb_remove_border_by_value.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               remove_border(false);
            }
         });
         
         _jb_remove_border_by_bounds.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               remove_border(true);
            }
         });
         
         
         _jtf_minsize_value.setColumns(5);
         _jtf_border_value.setColumns(5);
         
         setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Connectivity", TitledBorder.CENTER, TitledBorder.TOP));
         
         _gmp_connect.add("jb_gen_connect",         _jb_gen_connect);
         _gmp_connect.add("jtf_remove_smaller", _jtf_minsize_value);
         _gmp_connect.add("jb_remove_smaller", _jb_remove_smaller);
         // Each ::name:: token in the layout string places the component that was added under that
         // name just above.
         _gmp_connect.set_layout(
         "<table cellpadding='2' border='0'>" +
         "  <tr>" +
         "\t <td colspan='2'>::jb_gen_connect::</td>" +
         "  </tr>" +
         "<tr>" +
         "\t <td>" +
         "      <table>" +
         "        <tr>" +
         "          <td>Remove Parts smaller than</td>" +
         "          <td>::jtf_remove_smaller::</td>" +
         "          <td>Voxels</td>" +
         "        </tr>" +
         "      </table>" +
         "\t </td>" +
         "    <td>::jb_remove_smaller::</td>" +
         "  </tr>" +
         "</table>");
         
         _gmp_border.add("_jtf_border_value",             _jtf_border_value);
         _gmp_border.add("_jl_border_value",              _jl_border_value);
         _gmp_border.add("_jcb_volume_border",            _jcb_volume_border);
         _gmp_border.add("_jb_remove_border_by_value",    _jb_remove_border_by_value);
         _gmp_border.add("_jb_remove_border_by_bounds",    _jb_remove_border_by_bounds);
         _gmp_border.add("_jb_gen_contact",               _jb_gen_contact);
         _gmp_border.set_layout(
         "<table cellpadding='2' border='0'>" +
         "  <tr>" +
         "\t <td colspan='2'>" +
         "      <table>" +
         "        <tr>" +
         "          <td>::_jb_gen_contact::</td>" +
         "          <td>::_jl_border_value::</td>" +
         "          <td>::_jtf_border_value::</td>" +
         "        </tr>" +
         "      </table>" +
         "\t </td>" +
         "  </tr>" +
         "<tr>" +
         "\t <td>" +
         "      <table cellpadding='0'>" +
         "        <tr>" +
         "          <td>Remove Parts with Value Border Contact</td>" +
         "        </tr>" +
         "      </table>" +
         "\t </td>" +
         "    <td>::_jb_remove_border_by_value::</td>" +
         "  </tr>" +
         "<tr>" +
         "    <td>Remove Parts with Volume Border Contact</td>" +
         "    <td>::_jb_remove_border_by_bounds::</td>" +
         "  </tr>" +
         "</table>");
         
         // The border sub-panel is registered as _gmp_contact, which is the name its layout token
         // uses.
         add("_gmp_connect", _gmp_connect);
         add("_gmp_contact", _gmp_border);
         add("jb_export_stats", _jb_export_stats);
         
         set_layout(
         "<table cellpadding='2' border='0'>" +
         "  <tr>" +
         "    <td>::_gmp_connect::</td>" +
         "  </tr>" +
         "<tr>" +
         "    <td>::_gmp_contact::</td>" +
         "  </tr>" +
         "<tr>" +
         "    <td colspan='2'>::jb_export_stats::</td>" +
         "  </tr>" +
         "</table>");
              
         set_status(false, false);
      }
      
      /**
       * Asks for a target file, confirms before overwriting an existing one, then writes a header
       * and one semicolon-separated line per part.
       */
      private void export_statistics()
      {
         JFileChooser fc = new JFileChooser();
         int ret_val = fc.showSaveDialog(null);
         if (ret_val == JFileChooser.APPROVE_OPTION)
         {
            String file_name = fc.getSelectedFile().getAbsolutePath();
            boolean save = true;
            File f = new File(file_name);
            if (f.exists())
            {
               // Declining the overwrite leaves save false, so nothing is written.
               int n = JOptionPane.showConfirmDialog(MasterControl.get_window(), file_name + " already exists. Overwrite it (original content will be lost)?", "what is this string good for", JOptionPane.YES_NO_OPTION);
               save = (n==JOptionPane.YES_OPTION);
            }
            if (save)
            {
               ImageStack is = MasterControl.get_is();
               // Voxel volume is the product of the three spacings; for example, spacings 0.5, 0.5
               // and 2.0 give 0.5, so a part of 42 voxels is written with volume 21.0.
               double voxel_volume = is.get_x_spacing() * is.get_y_spacing() * is.get_z_spacing();
               try
               {
                  BufferedWriter bw = new BufferedWriter(new FileWriter(file_name));
                  Iterator<Integer> psi   = _part_sizes.iterator();
                  // These iterators advance together with psi; export is enabled only after
                  // detect_border has added one flag per seed, so each list has one entry per
                  // part.
                  Iterator<Boolean> pvolci = _part_volume_borders.iterator();
                  Iterator<Boolean> pvalci = _part_value_borders.iterator();
                  int part_counter = 0;
                  bw.write("Part #;Voxel #;Volume;Volume Border;Value Border\n");
                  while (psi.hasNext())
                  {
                     Integer voxel_count = psi.next();
                     boolean vol_border = pvolci.next();
                     boolean val_border = pvalci.next();
                     // Part numbers are written 1-based, so list index 0 appears as part 1.
                     String line =
                        (part_counter+1) + ";" +
                        voxel_count + ";" +
                        (voxel_count*voxel_volume) + ";" +
                        vol_border + ";" +
                        val_border + "\n";
                     bw.write(line);
                     part_counter++;
                  }
                  bw.close();
                  // part_counter equals the number of lines written after the header.
                  System.out.println("Statistics saved (" +part_counter + ")");
               }
               catch (IOException e)
               {
                  JOptionPane.showMessageDialog(MasterControl.get_window(), "Statistics not saved: " + e.getMessage(), "Inane error", JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      }
      
      /**
       * Deletes every part whose volume-border flag (volume true) or value-border flag (volume
       * false) is set. Each such part is flood-filled from its seed into bc_del and its index is
       * collected; afterwards the lists and the segment are trimmed together.
       */
      private void remove_border(final boolean volume)
      {
         // The work runs in my_run on the RSThread started at the end, so the button handler
         // returns at once.
         RSThread t = new RSThread(null, true, false)
            {
               public void my_run()
               {
                  BitCube seg_bc = _seg.get_bc();
                  int dim_x = seg_bc.get_dim_x();
                  int dim_y = seg_bc.get_dim_y();
                  int dim_z = seg_bc.get_dim_z();
                  
                  // Marks voxels already reached in this run and is shared by all fills; parts are
                  // disjoint, so one mask keeps any voxel from being queued twice.
                  BitCube gotcha = new BitCube(dim_x, dim_y, dim_z);
                  Iterator<Voxel>   psv = _part_seeds.iterator();
                  Iterator<Boolean> pbi;
                  if (volume)
                  {
                     // The progress range is the number of set voxels, and it is advanced once per
                     // fetched voxel.
                     init_progress_measure("deleting parts with volume contact", 0, seg_bc.count_voxels(), 0);
                     pbi = _part_volume_borders.iterator();
                  }
                  else
                  {
                     init_progress_measure("deleting parts with value contact", 0, seg_bc.count_voxels(), 0);
                     pbi = _part_value_borders.iterator();
                  }
                  
                  
                  ArrayList<Integer> del_numbers = new ArrayList<Integer>();
                  // Collects the voxels of all chosen parts, so the segment is changed only once,
                  // after every fill has read the unchanged cube.
                  BitCube bc_del = new BitCube(dim_x, dim_y, dim_z);
                  
                  Voxel v = null;
                  int num = 0;
                  while (psv.hasNext())
                  {
                     v = psv.next();
                     boolean border = pbi.next();
                     // The flag list must be as long as the seed list; the buttons that call this
                     // sit in the border sub-panel, which is enabled only once detect_border has
                     // filled both flag lists.
                     if (border)
                     {
                        Voxel n = new Voxel();
                        N6Iterator n6i = new N6Iterator(seg_bc);
                        VoxelQueue todo = new VoxelQueue(1024);
                        todo.store(v);
                        // The seed is marked before the loop so that neighbour tests never queue
                        // it again.
                        gotcha.setXYZ(v._x, v._y, v._z, true);
                        while (todo.size() != 0)
                        {
                           todo.fetch(v);
                           bc_del.setXYZ(v._x, v._y, v._z, true);
                           n6i.init(v);
                           while (n6i.next(n))
                           {
                              // Marking after the test means any neighbour, inside the segment or
                              // not, is queued at most once in the whole run.
                              if (seg_bc.getXYZ(n._x, n._y, n._z) && !gotcha.getXYZ(n._x, n._y, n._z))
                                 todo.store(new Voxel(n));
                              gotcha.setXYZ(n._x, n._y, n._z, true);
                          }
                           inc_progress_value(1);
                        }
                        // num is the part's list index; indices are recorded in ascending order,
                        // and delete_parts relies on that order.
                        del_numbers.add(num);
                     }
                     num++;
                  }
                  
                  // The index list and the mask come from the same pass, so the part lists and the
                  // segment lose exactly the same parts.
                  delete_parts(del_numbers);
                  seg_bc.del(bc_del);
                  // Set right before new_data, so the segment-change reset that follows is skipped
                  // once and the pruned lists survive.
                  _just_updated = true;
                  _seg.new_data(true);
               }
            };
         t.start();
      }
            
      /**
       * Removes every part whose recorded size is below del_size, using the same
       * collect-then-apply flood fill as remove_border. It needs only seeds and sizes, so it can
       * run before detect_border has filled the flag lists.
       */
      private void delete_small_parts(final int del_size)
      {
         RSThread t = new RSThread(null, true, false)
            {
               public void my_run()
               {
                  BitCube seg_bc = _seg.get_bc();
                  
                  init_progress_measure("deleting small parts ...", 0, seg_bc.count_voxels(), 0);
                  
                  int dim_x = seg_bc.get_dim_x();
                  int dim_y = seg_bc.get_dim_y();
                  int dim_z = seg_bc.get_dim_z();
                  
                  BitCube gotcha = new BitCube(dim_x, dim_y, dim_z);
                  Iterator<Voxel>   psv = _part_seeds.iterator();
                  Iterator<Integer> psi   = _part_sizes.iterator();
                  
                  ArrayList<Integer> del_numbers = new ArrayList<Integer>();
                  BitCube bc_del = new BitCube(dim_x, dim_y, dim_z);
                  
                  Voxel v = null;
                  int num = 0;
                  while (psv.hasNext())
                  {
                     v = psv.next();
                     int size = psi.next();
                     // The comparison is strict, so a part exactly del_size voxels large is kept.
                     if (size < del_size)
                     {
                        Voxel n = new Voxel();
                        N6Iterator n6i = new N6Iterator(seg_bc);
                        VoxelQueue todo = new VoxelQueue(1024);
                        todo.store(v);
                        gotcha.setXYZ(v._x, v._y, v._z, true);
                        while (todo.size() != 0)
                        {
                           todo.fetch(v);
                           bc_del.setXYZ(v._x, v._y, v._z, true);
                           n6i.init(v);
                           while (n6i.next(n))
                           {
                              if (seg_bc.getXYZ(n._x, n._y, n._z) && !gotcha.getXYZ(n._x, n._y, n._z))
                                 todo.store(new Voxel(n));
                              gotcha.setXYZ(n._x, n._y, n._z, true);
                          }
                        }
                        del_numbers.add(num);
                        // Progress advances once per removed part rather than per voxel, although
                        // the range was set to the segment's voxel count.
                        inc_progress_value(1);
                     }
                     num++;
                  }
                  delete_parts(del_numbers);
                  seg_bc.del(bc_del);
                  _just_updated = true;
                  _seg.new_data(true);
               }
            };
         t.start();
      }
      
      /**
       * Removes the listed part indices from all four lists. Walking from the end keeps the
       * earlier indices valid: for parts 0 to 4 and del_numbers [1, 3], index 3 goes first and
       * index 1 still names the same part.
       */
      private void delete_parts(ArrayList<Integer> del_numbers)
      {
         int del_num;
         for (int i=del_numbers.size()-1; i>=0; i--)
         {
            // del_num is a primitive int, so remove picks the index overload; passing an Integer
            // to _part_sizes.remove would remove by value instead.
            del_num = del_numbers.get(i);
            _part_seeds.remove(del_num);
            _part_sizes.remove(del_num);
            // The flag lists are trimmed only when they are filled, because size-based deletion
            // may run before any border detection.
            if (_part_value_borders.size()>0)
               _part_value_borders.remove(del_num);
            if (_part_volume_borders.size()>0)
               _part_volume_borders.remove(del_num);
         }
         System.out.println("deleted " + del_numbers.size() + " parts");
      }
      
      /**
       * Fills every part again from its seed and records two flags. volume_border is set if any
       * voxel of the part lies on a face of the cube. value_border is set if any neighbour that is
       * not newly queued holds border_value in the image's voxel grid. The results replace both
       * flag lists, one entry per seed in seed order.
       */
      private void detect_border(final Segment seg, final int border_value)
      {
         RSThread t = new RSThread(null, true, false)
            {
               public void my_run()
               {
                  _part_volume_borders.clear();
                  _part_value_borders.clear();
                  
                  Iterator<Voxel>   psv = _part_seeds.iterator();
                  BitCube seg_bc = seg.get_bc();
                  
                  int dim_x = seg_bc.get_dim_x();
                  int dim_y = seg_bc.get_dim_y();
                  int dim_z = seg_bc.get_dim_z();
                  
                  // One visited mask for the whole run; parts are disjoint, so fills from
                  // different seeds never compete for a voxel.
                  BitCube gotcha = new BitCube(dim_x, dim_y, dim_z);
                  
                  // Neighbour values come from the image stack's voxel grid, while part membership
                  // comes from the segment's BitCube.
                  RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
                  
                  init_progress_measure("detecting border parts ...", 0, seg_bc.count_voxels(), 0);
                  
                  Voxel v;
                  while (psv.hasNext())
                  {
                     v = psv.next();
                     
                     boolean volume_border = false;
                     boolean value_border = false;
                     
                     Voxel n = new Voxel();
                     N6Iterator n6i = new N6Iterator(seg_bc);
                     VoxelQueue todo = new VoxelQueue(1024);
                     todo.store(v);
                     gotcha.setXYZ(v._x, v._y, v._z, true);
                     while (todo.size() != 0)
                     {
                        todo.fetch(v);
                        // Once set, the flag stays true and the face test is skipped; for example,
                        // in a 100x100x50 cube a voxel with z == 49 counts as touching the border.
                        if (!volume_border)
                           volume_border = ((v._x == 0) || (v._y == 0) || (v._z == 0) || (v._x == (dim_x-1)) || (v._y == (dim_y-1)) || (v._z == (dim_z-1)));
                        n6i.init(v);
                        while (n6i.next(n))
                        {
                           // The else branch covers neighbours outside the segment and neighbours
                           // already seen, including earlier voxels of the same part; only these
                           // are tested against border_value.
                           if (seg_bc.getXYZ(n._x, n._y, n._z) && !gotcha.getXYZ(n._x, n._y, n._z))
                              todo.store(new Voxel(n));
                          else
                             if (!value_border)
                                value_border = (vc.get(n._x, n._y, n._z) == border_value);
                           gotcha.setXYZ(n._x, n._y, n._z, true);
                        }
                        inc_progress_value(1);
                     }
                     
                     _part_volume_borders.add(volume_border);
                     _part_value_borders .add(value_border);
                  }
                  
                  // Seeds and sizes stay valid and the flags are now filled, which enables the
                  // removal and export controls.
                  set_status(true, true);
               }
            };
         t.start();
      }
      
      /**
       * Labels 6-connected parts in a single z, y, x scan: each set voxel not yet seen starts a
       * breadth-first fill that marks its whole part, and that scan position becomes the part's
       * seed. Parts are therefore numbered in the scan order of their first voxel.
       */
      private void detect_connected_parts(final Segment seg)
      {
         RSThread t = new RSThread(null, true, false)
            {
               public void my_run()
               {
                  BitCube seg_bc = seg.get_bc();
                  
                  int dim_x = seg_bc.get_dim_x();
                  int dim_y = seg_bc.get_dim_y();
                  int dim_z = seg_bc.get_dim_z();
                  
                  // Only seeds and sizes are cleared here; the set_status(true, false) call at the
                  // end clears the flag lists.
                  _part_seeds.clear();
                  _part_sizes.clear();
                  BitCube gotcha = new BitCube(dim_x, dim_y, dim_z);
                  
                  // The progress range is dim_z, while the steps below are driven by counted
                  // voxels.
                  init_progress_measure("scanning segment ...", 0, dim_z, 0);
                  
                  int total_voxel_count = 0;
                  // Progress advances by one for every img_size counted voxels; the count grows on
                  // fill fetches as well as on scan steps.
                  int img_size = MasterControl.get_is().get_voxel_cube().get_img_size();
                  for (int z=0; z<dim_z; z++)
                  {
                     for (int y=0; y<dim_y; y++)
                     {
                        for (int x=0; x<dim_x; x++)
                        {
                           if (!gotcha.getXYZ(x, y, z))
                           {
                              if (seg_bc.getXYZ(x, y, z)) // new Part begins
                              {
                                 _part_seeds.add(new Voxel(x, y, z));
                                 
                                 Voxel v = new Voxel();
                                 Voxel n = new Voxel();
                                 N6Iterator n6i = new N6Iterator(seg_bc);
                                 VoxelQueue todo = new VoxelQueue(1024);
                                 
                                 todo.store(x, y, z);
                                 gotcha.setXYZ(x, y, z, true);
                                 
                                 int seg_voxel_count = 0; // each voxel, the seed included, is counted when fetched
                                 while (todo.size() != 0)
                                 {
                                    todo.fetch(v);
                                    total_voxel_count++;
                                    if ((total_voxel_count%img_size) == 0) inc_progress_value(1);
                                    
                                    n6i.init(v);
                                    while (n6i.next(n))
                                    {
                                       if (seg_bc.getXYZ(n._x, n._y, n._z) && !gotcha.getXYZ(n._x, n._y, n._z))
                                          todo.store(new Voxel(n));
                                       // The same marking rule as in the delete fills, so each
                                       // segment voxel enters the queue exactly once per scan.
                                       gotcha.setXYZ(n._x, n._y, n._z, true);
                                    }
                                    seg_voxel_count++;
                                 }
                                 
                                 // Sizes are added in the same order as seeds, which keeps index i
                                 // of both lists on the same part.
                                 _part_sizes.add(seg_voxel_count);
                              }
                              else
                              {
                                 total_voxel_count++;
                                 if ((total_voxel_count%img_size) == 0) inc_progress_value(1);
                              }
                           }
                           else
                           {
                              total_voxel_count++;
                              if ((total_voxel_count%img_size) == 0) inc_progress_value(1);
                           }
                        }
                     }
                  }
                  set_status(true, false);
               }
            };
         t.start();
      }
   }
   
   /**
    * Builds the bit-operation, mirror and connectivity panels and lays them out in two columns,
    * with the connectivity panel spanning both rows.
    */
   public SegGenMisc(Segment seg)
   {
      super(seg);
      
      // Registers for messages from the segment so that update can reset the connectivity data
      // after edits.
      _seg.addObserver(this, "connectivity watch");

      JButton jb_shrink = new JButton("Shrink");
      jb_shrink.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               StopWatch sw = new StopWatch(true);
               
               // Shrink, grow and invert are passed the _bb_min and _bb_max values inherited from
               // SegGen and then signal a plain change through new_data(false).
               _seg.get_bc().shrink(_bb_min, _bb_max);
               _seg.new_data(false);
               
               // The time is reported only when the measure-times option is on; the StopWatch runs
               // in any case.
               if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES) == true)
                  YaDiV.report(YaDiV.ReportType.REPORT_TIME, "shrink = " + sw);
            }
         });
      
      JButton jb_grow = new JButton("Grow");
      jb_grow.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               StopWatch sw = new StopWatch(true);
               _seg.get_bc().grow(_bb_min, _bb_max);
               _seg.new_data(false);
               if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES) == true)
                  YaDiV.report(YaDiV.ReportType.REPORT_TIME, "grow = " + sw);
            }
         });
      
      JButton jb_mirror_x = new JButton("mirror x");
      jb_mirror_x.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               StopWatch sw = new StopWatch(true);
               _seg.get_bc().mirror(BitCube.MIRROR_X);
               // Mirroring passes the axis in a SegChangeInfo, so the change notice carries which
               // flip was applied.
               _seg.new_data(new SegChangeInfo(SegChangeInfo.MIRROR_X, null), false);
               if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES) == true)
                  YaDiV.report(YaDiV.ReportType.REPORT_TIME, "mirror_x = " + sw);
            }
         });
      JButton jb_mirror_y = new JButton("mirror y");
      jb_mirror_y.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               StopWatch sw = new StopWatch(true);
               _seg.get_bc().mirror(BitCube.MIRROR_Y);
               _seg.new_data(new SegChangeInfo(SegChangeInfo.MIRROR_Y, null), false);
               if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES) == true)
                  YaDiV.report(YaDiV.ReportType.REPORT_TIME, "mirror_y = " + sw);
            }
         });
      JButton jb_mirror_z = new JButton("mirror z");
      jb_mirror_z.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               StopWatch sw = new StopWatch(true);
               _seg.get_bc().mirror(BitCube.MIRROR_Z);
               _seg.new_data(new SegChangeInfo(SegChangeInfo.MIRROR_Z, null), false);
               if (Settings.get_bool_option(YaDiV.class, YaDiV.OPT_MEASURE_TIMES) == true)
                  YaDiV.report(YaDiV.ReportType.REPORT_TIME, "mirror_z = " + sw);
            }
         });
      
      GMPanel gmp_mirror = new GMPanel();
      gmp_mirror.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Mirror", TitledBorder.CENTER, TitledBorder.TOP));
      gmp_mirror.add("jb_mirror_x", jb_mirror_x);
      gmp_mirror.add("jb_mirror_y", jb_mirror_y);
      gmp_mirror.add("jb_mirror_z", jb_mirror_z);
      gmp_mirror.set_layout(
      "<table cellpadding='2' border='0'>" +
      "  <tr>" +
      "    <td>::jb_mirror_x::</td>" +
      "    <td>::jb_mirror_y::</td>" +
      "    <td>::jb_mirror_z::</td>" +
      "  </tr>" +
      "</table>");
      
      JButton jb_invert = new JButton("Invert");
      jb_invert.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               _seg.get_bc().invert(_bb_min, _bb_max);
               _seg.new_data(false);
            }
         });
      
      GMPanel gmp_bit_op = new GMPanel();
      gmp_bit_op.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Bit Operations", TitledBorder.CENTER, TitledBorder.TOP));
      gmp_bit_op.add("jb_shrink", jb_shrink);
      gmp_bit_op.add("jb_grow",   jb_grow);
      gmp_bit_op.add("jb_invert", jb_invert);
      gmp_bit_op.set_layout(
      "<table cellpadding='2' border='0'>" +
      "  <tr>" +
      "    <td>::jb_shrink::</td>" +
      "    <td>::jb_grow::</td>" +
      "    <td>::jb_invert::</td>" +
      "  </tr>" +
      "</table>");
      
      _gmp_connect_tools = new ConnectivityTools();
      
      add("gmp_shrink_n_grow", gmp_bit_op);
      add("gmp_mirror", gmp_mirror);
      add("gmp_connect", _gmp_connect_tools);
      
      set_layout(
      "<table cellpadding='2' border='0'>" +
      "  <tr>" +
      "    <td fill='both'>::gmp_shrink_n_grow::</td>" +
      "    <td fill='both' rowspan='2'>::gmp_connect::</td>" +
      "  </tr>" +
      "<tr>" +
      "    <td fill='both'>::gmp_mirror::</td>" +
      "  </tr>" +
      "</table>");
   }
   
   /**
    * Forwards every message to SegGen, then resets the connectivity panel when its own segment
    * reports M_SEG_CHANGED.
    */
   public void update(YObservable o, Message m)
   {
      super.update(o, m);
      if (o == _seg)
      {
         if (m._type == Segment.M_SEG_CHANGED)
         {
            // An edit to the segment can split, merge or remove parts, so the stored seeds, sizes
            // and flags are discarded and the dependent controls disabled, unless a delete worker
            // has just set _just_updated.
            _gmp_connect_tools.set_status(false, false);
         }
      }
   }
}
