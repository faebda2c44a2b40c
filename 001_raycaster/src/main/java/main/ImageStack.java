/*
 * Holds a volume as a regular grid of integer intensities, plus named bit-mask segments of the
 * same size, and reports every change to its observers as a Message. Data enters through
 * init_from_dir, which loads a DICOM series from a folder, or through import_images, which loads
 * ordinary image files. Each runs on a background RSThread that clears the stack, builds the grid
 * from the first readable slice, fills the slices in order and posts the loading messages. resize,
 * compute_gaussian3D, compute_nonlinear_diffusion and compute_clown later rewrite the grid on
 * their own threads. The orientation arrays set while loading decide where each pixel lands, and
 * the pixel spacing links grid coordinates to world coordinates.
 */
package main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import main.tools.ToolSegGen;

import misc.AxisAlignedBoundingBox;
import misc.StopWatch;
import misc.Voxel;
import misc.dicom.DiDataElement;
import misc.dicom.DiFile;
import misc.dicom.DiFileInputStream;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.grid.VoxelCube32Pack8;
import misc.messages.YObservable;
import misc.messages.YObserver;

import settings.Settings;

import threads.RSThread;

/**
 * Data class: Holds all image information as a voxel cube
 * All image informations are stored unified into a voxelcube:
 * <ul>
 *  <li>intensities (VoxelCube)
 *  <li>segments for all segmented areas (BitCube)
 * </ul>
 * The grid index is as follows:
 * grid x => with x: voxel cube
 * 
 * @see misc.grid.VoxelCube
 * @see misc.grid.BitCube
 */
public final class ImageStack extends YObservable implements YObserver
{

    /**
     *  Stack States (respective to a single ImageStack)
     */
    public static final int STATE_PRE_LOAD = 0;
    /**
     * clear sets _state to PRE_LOAD, and loading sets it to LOADING. resize sets it to RESIZING,
     * and each loading or resize run sets it back to LOADED when it ends.
     */
    public static final int STATE_LOADING  = 1;
    public static final int STATE_LOADED   = 2;
    public static final int STATE_RESIZING = 3;
    public static final int STATE_FILTERING= 4;
    // loaded, neither resizing nor filtering
    public static final int STATE_STABLE   = STATE_LOADED;

    /**
     * Message IDs
     */
    public static final int M_CLEAR             = Message.register_message ("ImageStack Clear");
    /**
     * Each ID is registered when the class loads. A load posts START, then VC_INIT and FIRST_IMAGE
     * for the slice that sets up the grid, then NEW_IMAGE for every slice, then END.
     */
    public static final int M_LOADING_START     = Message.register_message ("ImageStack Loading Started");
    public static final int M_LOADING_VC_INIT   = Message.register_message ("ImageStack Loading VC Initialized");
    public static final int M_LOADING_FIRST_IMAGE= Message.register_message ("ImageStack FirstImageLoaded");
    public static final int M_LOADING_NEW_IMAGE = Message.register_message ("ImageStack NewImageLoaded");
    public static final int M_LOADING_END       = Message.register_message ("ImageStack Loading Ended");
    public static final int M_NEW_ACTIVE_IMAGE  = Message.register_message ("ImageStack NewActiveImage");
    public static final int M_NEW_SEGMENT       = Message.register_message ("ImageStack NewSegemt");
    public static final int M_DEL_SEGMENT       = Message.register_message ("ImageStack DeleteSegemt");
    public static final int M_RESIZE_START      = Message.register_message ("ImageStack ResizeStart");
    public static final int M_RESIZE_END        = Message.register_message ("ImageStack ResizeEnd");
    /**
     * The Gaussian, diffusion and clown runs all share these three IDs. STEP is sent once per
     * finished z slice, or once per diffusion iteration.
     */
    public static final int M_FILTER3D_START    = Message.register_message ("ImageStack GaussStart");
    public static final int M_FILTER3D_STEP     = Message.register_message ("ImageStack GaussStep");
    public static final int M_FILTER3D_END      = Message.register_message ("ImageStack GaussEnd");
    public static final int M_SEG_START         = Message.register_message ("ImageStack SegStart");
    public static final int M_SEG_END           = Message.register_message ("ImageStack SegEnd");
    /**
     * Carries the voxel that was just added, removed or set as the only seed.
     */
    public static final int M_SELECTXYZ         = Message.register_message ("ImageStack SelectXYZ");

    /**
     * Regularly spaced 3-dim. voxel grid, containing
     * image intensities as voxels.
     */
    private RegularGrid3i            _vc;
    /**
     * Built last in the constructor, after init, with this stack passed in.
     */
    private final VoxelCubeHistogram _vch;

    /**
     * Reset to the full index range of the grid, from 0 to dim-1 on each axis, at the end of each
     * load and each resize.
     */
    private final AxisAlignedBoundingBox _bounding_box;

    /**
     * One of the STATE_ constants above; it is only read back through get_state.
     */
    private int               _state;
    /**
     * Holds one entry per slice, indexed the same as the grid's slice axis. A DICOM file that
     * fails to load still leaves an empty DiFile in its place, and imported images get a made-up
     * DiFile.
     */
    private DiFile[]          _dicom_files;
    /**
     * Keyed by segment name; update re-keys an entry when the segment reports a rename, so the key
     * always follows the name.
     */
    private final  Hashtable<String, Segment>      _seg_map;
    /**
     * This segment is never deleted by clear and is put back into the map by init; each load gives
     * it a new bit cube the size of the grid.
     */
    private final  Segment                         _tmp_seg;
    private String            _dirname; // loaded from a directory with dicom files
    /**
     * Slope and intercept come from the first readable DICOM file. Width and center are running
     * means over all slices of a load.
     */
    private int               _slope;
    private int               _intercept;
    private int               _w_width;
    private int               _w_center;
    /**
     * Set to 1 << bits stored; 12 stored bits give 4096. It is the offset for signed data and the
     * upper clamp in the diffusion filter.
     */
    private int               _max_voxel_value; // number of representable voxel values
    /**
     * One slice index per view mode, indexed by the view mode number.
     */
    private final  int[]               _active;
    /**
     * Holds world units per grid step along grid x, y and z. init sets each to 1, and loading and
     * resizing overwrite them.
     */
    private final  double[]            _pixel_spacing;
    private LinkedList<Voxel> _seeds;
    private String            _first_file_name;
    /**
     * Row 0 is read as the direction of image rows and row 1 as the direction of image columns,
     * each given as three patient-space components.
     */
    private double[][]        _iop; // image orientation patient
    /**
     * A pixel's grid coordinate on axis _iop_map[k] is _iop_start[k] + n*_iop_inc[k], where n is
     * its column, its row or its slice number. Grid axis indices equal patient axis indices, so
     * grid x is patient x.
     */
    private final  int[]    _iop_map = new int[3]; // which coordinates is set, dicom coordinates -> grid coordinates
    private final  int[]    _iop_inc = new int[3]; // 1 or -1, increment vector
    private final  int[]    _iop_start = new int[3]; // start for flipping coordinates

    /**
     * True only when the Pixel Representation element of the first readable file is 1.
     */
    private boolean _signed;
    private String  _sop_media_class; // Media Storage SOP Class UID

    /**
     * The order of steps matters here. _seg_map and _vc must exist before create_segment runs,
     * because it stores into the map and sizes the temporary segment from the 0x0x0 grid. init
     * must run after _tmp_seg is set, because init puts that segment back into the cleared map.
     */
    public ImageStack ()
    {
        _dicom_files = null;
        _seg_map     = new Hashtable<> ();
        _seeds       = new LinkedList<> ();

        _vc             = new VoxelCube (0, 0, 0);
        _dirname        = new String ();
        _pixel_spacing  = new double[3];
        _active         = new int[3];
        _tmp_seg        = create_segment (ToolSegGen.TMP_SEG_NAME, 0xff0000);
        _sop_media_class= null;
        _bounding_box   = new AxisAlignedBoundingBox ();

        init ();

        _vch = new VoxelCubeHistogram (this);
    }

    public AxisAlignedBoundingBox get_bb () { return _bounding_box; }

    /**
     * Resets to an empty 0x0x0 grid with unit spacing, no files and no seeds, keeping only the
     * temporary segment in the map.
     */
    private final void init ()
    {
        _seg_map.clear ();
        _seg_map.put (ToolSegGen.TMP_SEG_NAME, _tmp_seg);
        _dicom_files = null;
        _vc = new VoxelCube (0, 0, 0);
        _seeds = new LinkedList<> ();
        _dirname = "";
        _active[0] = _active[1] = _active[2] = 0;
        _pixel_spacing[0] = _pixel_spacing[1] = _pixel_spacing[2] = 1;
    }

    /**
     * The segments are copied into a list first, because delete_segment removes entries from the
     * Hashtable, and its value view would fail if changed during the loop. The grid itself is left
     * as it is until a load replaces it.
     */
    private final void clear ()
    {
        Collection<Segment> segs = new LinkedList<> (_seg_map.values ());
        for (Segment s : segs) if (s != _tmp_seg) delete_segment (s);
        _dicom_files = null;
        _seeds.clear ();
        _state = STATE_PRE_LOAD;
        setChanged ();
        notifyObservers (new Message (M_CLEAR, null));
    }

    /**
     * Reads only the selected file on the calling thread, to learn its Series Instance UID. If
     * that fails, the method reports it and returns before any thread starts. Otherwise a worker
     * scans the whole folder, keeps the files of that series, sorts them and loads them into the
     * grid.
     */
    public void init_from_dir (String file_name)
    {
        _first_file_name = file_name;

        File selected_file = new File (file_name);

        // Don't load the whole directory, just check
        // whether all other dicom files in the same folder
        // belong to the same series
        _dirname = selected_file.getParent ();
        DiFile df_selected = new DiFile ();
        // Declared final so the anonymous worker below can use it in check_file.
        final String series_uid;
            try
            {
                df_selected.load_from_file (selected_file.getAbsolutePath ());
                // A missing element comes back as null from the map, so the next call throws, and
                // the catch below reports it and stops the load.
                DiDataElement de_series_uid = df_selected.get_data_elements ().get (0x0020000E); // Series Instance UID
                series_uid = de_series_uid.get_value_as_string ();
            } catch (Exception ex) {
                YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::init_from_dir: could not open selected file "
                            +selected_file.getName ()+" (" + ex + ")");
                return; // nothing will load at all ...
            }

        RSThread t = new RSThread (null, true, false)
        {
            /**
             * Open all files in the directory and
             * check if they are dicom files and the
             * series uid is the same; load them
             * sorted if otherwise, just skip
             */
            private int check_file (File file)
            {
                // -9999 marks a file as rejected. It stays the result for directories, for files
                // whose header can't be skipped and for read errors, and only values of 0 or more
                // are kept. Otherwise quick_check's result for the series UID becomes the file's
                // sort key.
                int result = -9999;

                if (!file.isDirectory ())
                {
                    try (DiFileInputStream candidate = new DiFileInputStream (file))
                    {
                        if (candidate.skip_header ())
                            result = candidate.quick_check (series_uid);
                    } catch (Exception ex) {
                        YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::init_from_dir: could not open file "
                                +file.getName ()+" (" + ex + ")");
                        result = -9999; // error reading the file, obviously wrong file ..
                    }
                }
                return result;
            }

            @Override
            public void my_run ()
            {        
                // Keyed by the number check_file returns. If two files give the same number, the
                // later one in the listing replaces the earlier one, so each number keeps exactly
                // one file.
                Hashtable<Integer, String> checked_dicom_files = new Hashtable<> ();

                double own_z_spacing = 0;

                // clear runs on the worker, so observers get M_CLEAR before any loading message.
                _active[0] = _active[1] = _active[2] = 0;
                clear ();
                File dir = new File (_dirname);
                File[] files_unchecked = dir.listFiles ();
                checked_dicom_files.clear ();
                init_progress_measure ("checking files ...", 0, files_unchecked.length, 0);
                for (int i=0; i<files_unchecked.length; i++)
                {
                    int num = check_file (files_unchecked[i]);
                    if (num >= 0) // only files with instance numbers that are accepted
                        checked_dicom_files.put (new Integer (num), files_unchecked[i].getAbsolutePath ());
                    set_progress_val (i+1);
                }

                // sort all file by instance number ...
                Enumeration<Integer> keys = checked_dicom_files.keys ();
                // The keys are sorted in ascending order, and each file's position in that order
                // becomes its slice index. Numbers 1, 2 and 5, for example, fill slices 0, 1 and
                // 2, so gaps in the numbering leave no empty slices.
                List<Integer> key_list = new ArrayList<> ();
                while (keys.hasMoreElements ())
                    key_list.add (keys.nextElement ());
                String[] file_names = new String[key_list.size ()];
                Collections.sort (key_list);
                Iterator<Integer> it = key_list.iterator ();
                int file_counter = 0;
                while (it.hasNext ())
                    file_names[file_counter++] = checked_dicom_files.get (it.next ());
                // now ready to load into an image stack ...

                set_label ("loading ...");
                // Every slice slot is sized from the accepted files, even if some of them later
                // fail to load.
                init_progress_measure ("loading files ...", 0, file_names.length, 0);
                _dicom_files = new DiFile[file_names.length];
                int first_read = -1; // the file the cube is set up from
                _state = STATE_LOADING;
                setChanged ();
                notifyObservers (new Message (M_LOADING_START, null));
                for (int i = 0; i< file_names.length; i++)
                {
                    // At least the first file is always tried. If a stop is requested after that,
                    // the loop ends and the run still goes on to set the bounding box and the
                    // LOADED state.
                    if (_stop_soon && i > 0) break; // stopped from the thread list: the slices so far stay
                    DiFile df = new DiFile ();
                    try {
                        df.load_from_file (file_names[i]);
                    } catch (Exception ex) {
                        YaDiV.report (YaDiV.ReportType.REPORT_ERROR, getClass ()+"::initFromDirectory -> failed to open "+file_names[i]+"\n"+ex);
                        // A file that passed the check but then fails to load is skipped; its slice
                        // stays empty.
                        _dicom_files[i] = df;
                        continue;
                    }
                    set_progress_val (i+1);
                    // The first file that loads sets up everything shared by the series: value
                    // scaling, value range, signedness, orientation, grid size and spacing. Files
                    // after it are only converted into their slices.
                    if (first_read < 0)
                    {
                        first_read = i;
                        _intercept = df.get_intercept ();
                        _slope     = df.get_slope ();
                        // For example, 12 bits stored give 1 << 12 = 4096 representable values.
                        _max_voxel_value = 1 << df.get_bits_stored ();
                        DiDataElement de = df.get_data_elements ().get (0x00283000); // LUT Data
                        if (de != null)
                            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "Warning LUT (0028,3000) not supported yet");
                        de = df.get_data_elements ().get (0x00020002); // Media Storage SOP Class UID
                        if (de != null)
                        {
                            _sop_media_class = de.get_value_as_string ();
                        }
                        else
                            _sop_media_class = "(not given)";
                        de = df.get_data_elements ().get (0x00280103); // Pixel Representation
                        _signed = false;
                        if ((de != null) && (de.get_value_as_int () == 1))
                        {
                            _signed = true;
                        }

                        // observe iop ; determine mapping between iocs and dicom coordinates
                        int dim_x = 0, dim_y = 0, dim_z = 0;
                        // For each image direction, the first patient component whose magnitude is
                        // above 0.3 picks the grid axis, checking x, then y, then z. That axis
                        // also gets the image width or height as its size. A row direction of
                        // (1,0,0), for example, maps image columns to grid x with dim_x = width.
                        _iop = df.get_image_orientation_patient ();
                        final double HACK=0.3;
                        // row vector x
                        if (Math.abs (_iop[0][0]) > HACK) {_iop_map[0] = 0; dim_x = df.get_image_width (); }
                        else if (Math.abs (_iop[0][1]) > HACK) {_iop_map[0] = 1;dim_y = df.get_image_width (); }
                        else {_iop_map[0] = 2;dim_z = df.get_image_width (); }
                        // The sign of the picked component sets the walking direction. A positive
                        // component starts at 0 and steps up. A negative one starts at width-1 and
                        // steps down, so with width 512 and cosine -1, pixel column 0 lands at
                        // grid index 511.
                        if (_iop[0][_iop_map[0]] > 0) {_iop_inc[0] = 1; _iop_start[0] = 0; }
                        else {_iop_inc[0] = -1; _iop_start[0] = df.get_image_width () - 1; }
                        // row vector y
                        if (Math.abs (_iop[1][0]) > HACK) {_iop_map[1] = 0; dim_x = df.get_image_height (); }
                        else if (Math.abs (_iop[1][1]) > HACK) {_iop_map[1] = 1; dim_y = df.get_image_height (); }
                        else {_iop_map[1] = 2; dim_z = df.get_image_height (); }
                        if (_iop[1][_iop_map[1]] > 0) {_iop_inc[1] = 1; _iop_start[1] = 0; }
                        else {_iop_inc[1] = -1; _iop_start[1] = df.get_image_height () - 1; }
                        // slice normal (z) as cross product of both row vectors
                        double[] row_x = new double[3];
                        double[] row_y = new double[3];
                        double[] normal_arr = new double[3];
                        row_x[_iop_map[0]] = _iop_inc[0];
                        row_y[_iop_map[1]] = _iop_inc[1];
                        Vector3d vec_x = new Vector3d (row_x);
                        Vector3d vec_y = new Vector3d (row_y);
                        Vector3d normal = new Vector3d ();
                        normal.cross (vec_x, vec_y);
                        normal.get (normal_arr);
                        // The slice axis gets the number of accepted files as its size, whether or
                        // not every one of them later loads.
                        if (normal.x != 0.0) {_iop_map[2] = 0; dim_x = file_names.length; }
                        else if (normal.y != 0.0) {_iop_map[2] = 1; dim_y = file_names.length; }
                        else {_iop_map[2] = 2; dim_z = file_names.length; }
                        if (normal_arr[_iop_map[2]] > 0) {_iop_inc[2] = 1; _iop_start[2] = 0; }
                        else {_iop_inc[2] = -1; _iop_start[2] = file_names.length - 1; }

                        // When the Patient Position element is missing, the code treats the series
                        // as HFS.
                        de = df.get_data_elements ().get (0x00185100); // Patient Position
                        String patient_pos;
                        if (de != null)
                        {
                            patient_pos = de.get_value_as_string ();
                        } else {
                            patient_pos = "HFS";
                        }

                        // For HFS and HFP, the direction that maps to grid z is reversed: start
                        // becomes dim_z-1-start and the increment is negated. For an axial series
                        // of 100 slices with start 0 and increment +1, this gives start 99 and
                        // increment -1, so the first sorted file fills z = 99.
                        if (patient_pos.startsWith ("HFS") || patient_pos.startsWith ("HFP"))
                        {
                            if (_iop_map[0] == 2) { _iop_start[0] = dim_z-1-_iop_start[0]; _iop_inc[0] = -1*_iop_inc[0]; }
                            else if (_iop_map[1] == 2) { _iop_start[1] = dim_z-1-_iop_start[1]; _iop_inc[1] = -1*_iop_inc[1]; }
                            else { _iop_start[2] = dim_z-1-_iop_start[2]; _iop_inc[2] = -1*_iop_inc[2]; }
                        }
                        // For HFP and FFP, the direction that maps to grid y is reversed in the
                        // same way. An HFP series therefore gets both this flip and the z flip
                        // above.
                        if (patient_pos.startsWith ("HFP") || patient_pos.startsWith ("FFP"))
                        {
                            if (_iop_map[0] == 1) { _iop_start[0] = dim_y-1-_iop_start[0]; _iop_inc[0] = -1*_iop_inc[0]; }
                            else if (_iop_map[1] == 1) { _iop_start[1] = dim_y-1-_iop_start[1]; _iop_inc[1] = -1*_iop_inc[1]; }
                            else { _iop_start[2] = dim_y-1-_iop_start[2]; _iop_inc[2] = -1*_iop_inc[2]; }
                        }

                        // All three dimensions are set by now, because each grid axis received
                        // exactly one of width, height or slice count above.
                        _vc = create_voxel_cube_instance (dim_x, dim_y, dim_z);

                        // The file gives row, column and slice spacing. The map routes each one to
                        // the grid axis that direction was assigned to.
                        double[] pixel_spacing = df.get_pixel_spacing ();
                        _pixel_spacing[_iop_map[0]] = pixel_spacing[0]; // x_spacing
                        _pixel_spacing[_iop_map[1]] = pixel_spacing[1]; // y_spacing
                        _pixel_spacing[_iop_map[2]] = pixel_spacing[2]; // slice_thickness

                        // Keeps this file's patient position along the slice axis, so the next
                        // file can turn the difference into a spacing.
                        own_z_spacing = df.get_image_pos_patient ()[_iop_map[2]];
                        setChanged ();
                        notifyObservers (new Message (M_LOADING_VC_INIT, df));
                    }
                    // Only the file right after the first one is used. If that file fails to load,
                    // the slice thickness from the first file stays in place.
                    if (i == first_read+1) // compute the z spacing
                    {
                        // For example, positions -50.0 and -47.5 give a spacing of 2.5. A
                        // difference of 0.1 or less is ignored, and the slice thickness stays.
                        own_z_spacing = Math.abs (own_z_spacing - df.get_image_pos_patient ()[_iop_map[2]]);
                        if (own_z_spacing > 0.1) // somewhat arbitrary threshold ...
                            _pixel_spacing[_iop_map[2]] = own_z_spacing;
                    }

                    _dicom_files[i] = df;

                    // Fills this slice's voxels and then drops the file's pixel data element, so
                    // _dicom_files keeps only the header elements.
                    convert_pixels (df, i);
                    // This is an integer running mean over the slices since first_read. Widths 400
                    // then 300 give 400/1 = 400, then (400*1+300)/2 = 350. On the first slice the
                    // old value is multiplied by 0, so a value left from an earlier load has no
                    // effect.
                    _w_width  = (_w_width *(i-first_read) + df.get_window_width ())  / (i-first_read+1);
                    // Signed intensities are stored shifted up by half the value range, so the
                    // window center is shifted by the same amount. With 12 bits, a center of 40 is
                    // averaged in as 2088.
                    if (_signed) // signed
                        _w_center = (_w_center*(i-first_read) + df.get_window_center () + _max_voxel_value/2) / (i-first_read+1);
                    else // unsigned
                        _w_center = (_w_center*(i-first_read) + df.get_window_center ()) / (i-first_read+1);

                    if (i == first_read) // first one
                    {
                        // The temporary segment's mask gets the grid's size only after the grid
                        // exists and the first slice is filled. Observers then learn of the first
                        // image.
                        _tmp_seg.set_bc (new BitCube (_vc.get_dim_x (), _vc.get_dim_y (), _vc.get_dim_z ()));
                        setChanged ();
                        notifyObservers (new Message (M_LOADING_FIRST_IMAGE, df));
                    }
                    setChanged ();
                    notifyObservers (new Message (M_LOADING_NEW_IMAGE, df)); // just this one; for histogram and first view!
                }

                // The bounding box is set only after every slice has been handled.
                _bounding_box.set_box (0, 0, 0, _vc.get_dim_x ()-1, _vc.get_dim_y ()-1, _vc.get_dim_z ()-1);

                _state = STATE_LOADED;
                System.gc ();
                System.gc ();
                System.gc ();
                setChanged ();
                notifyObservers (new Message (M_LOADING_END, null), true);
            }
        };
        t.start ();
    }

    /**
     * load pixel data of a dicom file into voxel cube
     */
    private final void convert_pixels (DiFile df, int idx)
    {
        // Checks that the pixel buffer matches the grid. It then builds each sample from bytespp
        // little-endian bytes, cuts out the stored bits, moves signed values into the positive
        // range and zeroes padding. Each value is written through the orientation arrays, and the
        // pixel data element is removed at the end. A mismatch is reported and the element is
        // dropped without writing anything to the slice.
        HashMap<Integer, DiDataElement> data_elements = df.get_data_elements ();
        // Bits allocated over 8, so 16 bits give 2 bytes per sample and 8 bits give 1.
        int bytespp = df.get_bits_allocated () / 8;
        int w = df.get_image_width ();
        int h = df.get_image_height ();
        int[] pos = new int[3]; // help variable; resorted x,y,z (depending on origin in space)
        DiDataElement de = data_elements.get (0x7FE00010); // Pixel Data
        if (de == null)
        {
            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::convert_pixels: no pixel data in image " + idx);
            return;
        }
        if (de.get_vr () != 0x4F42 && df.get_endianess () == DiFile.ENDIAN_BIG) // VR other than OB
            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "Warning: Big Endian and Pixel VR Type " + de.get_vr_string () + " not tested yet.");
        byte[]  tmp_pixels = de.get_values ();
        int[] dims = { _vc.get_dim_x (), _vc.get_dim_y (), _vc.get_dim_z () };
        // The buffer must hold at least w*h*bytespp bytes, and 512x512 at 2 bytes needs 524288.
        // Width and height must equal the grid sizes on the axes the rows and columns map to, and
        // idx must be a valid slice on the slice axis.
        if (tmp_pixels == null || w < 0 || h < 0
            || (long) w * h * Math.max (bytespp, 1) > tmp_pixels.length
            || w != dims[_iop_map[0]] || h != dims[_iop_map[1]]
            || idx < 0 || idx >= dims[_iop_map[2]])
        {
            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::convert_pixels: pixel data of image " + idx
                        + " does not match its dimensions (" + w + "x" + h + ")");
            data_elements.remove (Integer.valueOf (0x7FE00010));
            return;
        }
        // determine shifting and masking for signed values
        de = data_elements.get (0x00280102); // high bit
        int high_bit = de.get_value_as_int ();
        // With 12 bits stored and high bit 11, shift is 0, stored_mask is 0xFFF (4095) and
        // high_mask is 0x800 (2048). A high bit of 15 with 12 stored gives a shift of 3.
        int shift = high_bit - (df.get_bits_stored ()-1);
        int stored_mask = ((1 << df.get_bits_stored ()) - 1);
        int high_mask   = (1 << (df.get_bits_stored ()-1));
        // pixel padding ?
        int pixel_padding_value = Integer.MAX_VALUE;
        de = data_elements.get (0x00280120); // Pixel Padding Value
        if (de != null)
        {
            pixel_padding_value = de.get_value_as_int ();
        }

        // The slice coordinate is the same for the whole image, so it is set once before the
        // loops.
        pos[_iop_map[2]] = _iop_start[2] + idx*_iop_inc[2];
        for (int y=0; y<h; y++) // flip over !!!
        {
            int byte_pos = y*w*bytespp;
            pos[_iop_map[1]] = _iop_start[1] + y*_iop_inc[1];
            for (int x=0; x<w; x++)
            {
                // Bytes 0x34 then 0x12 give 0x1234.
                int intensity = tmp_pixels[byte_pos] & 0xff; // lsb is first !
                for (int j=1; j<bytespp; j++)
                    intensity |= (tmp_pixels[byte_pos+j] & 0xff) << (8*j);
                intensity >>= shift;
                intensity  &= stored_mask;
                // A set top bit makes the value negative. With 12 bits, 0xFFF becomes 2047-2048 =
                // -1 and then 2047 after the offset, while 0x001 becomes 2049. Signed values
                // -2048..2047 therefore fill 0..4095, with padding compared before the offset.
                if (_signed)
                {
                    if ((intensity & high_mask) != 0)
                        intensity = (intensity & ~high_mask) - _max_voxel_value/2;
                    if (intensity == pixel_padding_value)
                        intensity = 0;
                    else
                        intensity += _max_voxel_value/2;
                }
                // For unsigned data this is the only padding test. For signed data it compares the
                // already shifted value.
                if (intensity == pixel_padding_value)
                    intensity = 0;
                pos[_iop_map[0]] = _iop_start[0] + x*_iop_inc[0];
                _vc.set (pos[0], pos[1], pos[2], intensity);
                byte_pos += bytespp; // skip redundant byte
            }
        }

        data_elements.remove (Integer.valueOf (0x7FE00010)); // free the 'redundant' pixel data
    }

    public boolean get_signed () { return _signed; }

    /**
     * Returns null and changes nothing when the name is already taken. Otherwise the new segment's
     * mask is sized to the current grid and stored under its name, and M_NEW_SEGMENT goes out. The
     * stack then starts observing the segment so that update can follow renames.
     */
    public Segment create_segment (String name, int color)
    {
        Segment seg;

        if (_seg_map.containsKey (name))
        {
            seg = null;
        } else { // ok go on
            seg = new Segment (name, _vc.get_dim_x (), _vc.get_dim_y (), _vc.get_dim_z ());
            seg.set_color (color);
            _seg_map.put (name, seg);
            setChanged ();
            notifyObservers (new Message (M_NEW_SEGMENT, seg));
            seg.addObserver (this, "ImageStack::create_segment");
        }
        return seg;
    }

    /**
     * Removes the entry by the segment's current name, which matches its key because update
     * re-keys on every rename.
     */
    public void delete_segment (Segment seg)
    {
        seg.deleteObserver (this);
        _seg_map.remove (seg.get_name ());
        setChanged ();
        notifyObservers (new Message (M_DEL_SEGMENT, seg));
    }

    /**
     * Convert a coordinates in the voxel grid
     * into the coordinates in world coordinate system.
     *
     * @param gp Grid Point
     * @see grid_to_world (int, int, int)
     * @see world_to_grid (Point3f)
     * @see world_to_grid_nn (Point3f)
     */
    public Point3f grid_to_world (Voxel gp)
    {
        // Each grid index is scaled by its axis spacing. Voxel (10,20,5) with spacing
        // (0.5,0.5,2.0) gives (5,10,10).
        return new Point3f ((float) (gp._x*_pixel_spacing[0]),
                            (float) (gp._y*_pixel_spacing[1]),
                            (float) (gp._z*_pixel_spacing[2]));
    }

    /**
     * Same scaling as the Voxel version, taking the three indices directly.
     */
    public Point3f grid_to_world (int x, int y, int z)
    {
        return new Point3f ((float) (x*_pixel_spacing[0]),
                            (float) (y*_pixel_spacing[1]),
                            (float) (z*_pixel_spacing[2]));
    }

    /**
     * Convert a coordinates in world system
     * to coordinates to the underlying nearest neighbor grid.
     * This is only a approximate operation since voxel grid
     * is not infinitely large.
     *
     * @param wp World Point
     * @see grid_to_world (int, int, int)
     * @see grid_to_world (Voxel)
     * @see world_to_grid (Point3f)
     * @see #world_to_grid(Point3f)
     */
    public Voxel world_to_grid_nn (Point3f wp)
    {
        // Adds 0.5 and casts, which rounds to the nearest index for non-negative input. World
        // (5.2,10,9) with spacing (0.5,0.5,2.0) gives (10,20,5). For negatives the cast truncates
        // toward zero, so -0.7 gives 0. The result is not clamped to the grid.
        return new Voxel ((int) (wp.x / _pixel_spacing[0] + .5),
                        (int) (wp.y / _pixel_spacing[1] + .5),
                        (int) (wp.z / _pixel_spacing[2] + .5));
    }

    /**
     * Convert the coordinates in world system to
     * the underlying regular voxel grid.
     */
    public Point3f world_to_grid (Point3f wp)
    {
        // The exact inverse of grid_to_world, with fractions kept: world (5,10,9) with spacing
        // (0.5,0.5,2.0) gives (10,20,4.5).
        return new Point3f ((float) (wp.x / _pixel_spacing[0]),
                        (float) (wp.y / _pixel_spacing[1]),
                        (float) (wp.z / _pixel_spacing[2]));
    }

    /**
     * Resamples the grid and every segment by the three factors on a worker thread. Each target
     * voxel averages the source box it covers. It then scales the active slices and divides the
     * spacing by the factors, so the volume keeps its world size.
     */
    public void resize (final double dxfac, final double dyfac, final double dzfac)
    {
        RSThread t = new RSThread (null, true, false)
        {

            @Override
            public void my_run ()
            {
                _state = STATE_RESIZING;
                // For example, factor 0.5 on 100 voxels gives 50, and factor 1.5 on 75 gives
                // round(112.5) = 113.
                int new_x_size = (int) Math.round (dxfac*_vc.get_dim_x ());
                int new_y_size = (int) Math.round (dyfac*_vc.get_dim_y ());
                int new_z_size = (int) Math.round (dzfac*_vc.get_dim_z ());

                setChanged ();
                notifyObservers (new Message (M_RESIZE_START, null));
                // Source voxels per target voxel. 100 to 50 gives 2, and 100 to 200 gives 0.5.
                double mc_x_size = (double) _vc.get_dim_x ()/new_x_size;
                double mc_y_size = (double) _vc.get_dim_y ()/new_y_size;
                double mc_z_size = (double) _vc.get_dim_z ()/new_z_size;
                int new_value;
                int start_x;
                int start_y;
                int start_z;
                int end_x;
                int end_y;
                int end_z;
                int cube_size;
                init_progress_measure ("resizing ...", 0, new_x_size-1, 0);
                // The new grid is always a plain VoxelCube, whatever its size.
                VoxelCube scale = new VoxelCube (new_x_size, new_y_size, new_z_size);
                for (int x=0; x<new_x_size; x++)
                {
                    for (int y=0; y<new_y_size; y++)
                        for (int z=0; z<new_z_size; z++)
                        {
                            new_value = 0;
                            // The box runs from floor(x*mc) to ceil((x+1)*mc), excluding the end,
                            // clamped to the old size. With mc 2, target 3 averages sources 6 and
                            // 7. With mc 0.5, target 3 covers floor(1.5)=1 to ceil(2.0)=2, so only
                            // source 1.
                            start_x = (int) Math.floor (x*mc_x_size);
                            start_y = (int) Math.floor (y*mc_y_size);
                            start_z = (int) Math.floor (z*mc_z_size);
                            end_x   = (int) Math.min (Math.ceil (((x+1)*mc_x_size)), _vc.get_dim_x ());
                            end_y   = (int) Math.min (Math.ceil (((y+1)*mc_y_size)), _vc.get_dim_y ());
                            end_z   = (int) Math.min (Math.ceil (((z+1)*mc_z_size)), _vc.get_dim_z ());
                            cube_size = (end_x-start_x)*(end_y-start_y)*(end_z-start_z);

                            for (int mcx=start_x; mcx<end_x; mcx++)
                                for (int mcy=start_y; mcy<end_y; mcy++)
                                    for (int mcz=start_z; mcz<end_z; mcz++)
                                        new_value += _vc.get (mcx, mcy, mcz);

                            // Integer division truncates the mean. Values 3 and 4 give 3.
                            new_value /= cube_size;

                            scale.set (x, y, z, new_value);
                        }
                    set_progress_val (x+1);
                }
                // The old grid stays in use until the whole new one is built, so readers during
                // the loop still see consistent data.
                _vc = scale;

                Enumeration<Segment> segs = _seg_map.elements ();
                while (segs.hasMoreElements ())
                {
                    set_progress_val (0);
                    Segment seg = segs.nextElement ();

                    // Each segment's mask is resampled with the same boxes as the intensities, so
                    // masks and grid keep the same size.
                    BitCube bc_scale = new BitCube (new_x_size, new_y_size, new_z_size);
                    BitCube bc_old   = seg.get_bc ();
                    for (int x=0; x<new_x_size; x++)
                    {
                        for (int y=0; y<new_y_size; y++)
                            for (int z=0; z<new_z_size; z++)
                            {
                                new_value = 0;
                                start_x = (int) Math.floor (x*mc_x_size);
                                start_y = (int) Math.floor (y*mc_y_size);
                                start_z = (int) Math.floor (z*mc_z_size);
                                end_x   = (int) Math.min (Math.ceil (((x+1)*mc_x_size)), bc_old.get_dim_x ());
                                end_y   = (int) Math.min (Math.ceil (((y+1)*mc_y_size)), bc_old.get_dim_y ());
                                end_z   = (int) Math.min (Math.ceil (((z+1)*mc_z_size)), bc_old.get_dim_z ());
                                cube_size = (end_x-start_x)*(end_y-start_y)*(end_z-start_z);

                                for (int mcx=start_x; mcx<end_x; mcx++)
                                    for (int mcy=start_y; mcy<end_y; mcy++)
                                        for (int mcz=start_z; mcz<end_z; mcz++)
                                            if (bc_old.getXYZ (mcx, mcy, mcz)) new_value++;

                                // This is a majority vote that counts a tie as set. A box of 8
                                // voxels with 4 set gives true, and one with 3 set gives false.
                                bc_scale.setXYZ (x, y, z, (2*new_value >= cube_size));
                            }
                        set_progress_val (x);
                    }
                    seg.set_bc (bc_scale);
                }

                // The indices are truncated: slice 45 at factor 0.5 becomes 22.
                _active[0] = (int) (_active[0]*dxfac); // adjust active views
                _active[1] = (int) (_active[1]*dyfac);
                _active[2] = (int) (_active[2]*dzfac);
                // Spacing 1.0 at factor 2 becomes 0.5, so grid_to_world still returns the same
                // world extent.
                _pixel_spacing[0] /= dxfac;
                _pixel_spacing[1] /= dyfac;
                _pixel_spacing[2] /= dzfac;

                _bounding_box.set_box (0, 0, 0, _vc.get_dim_x ()-1, _vc.get_dim_y ()-1, _vc.get_dim_z ()-1);

                _state = STATE_LOADED;
                setChanged ();
                notifyObservers (new Message (M_RESIZE_END, null));
            }
        };
        t.start ();
    }

    /**
     * Smooths the grid with a normalized n^3 Gaussian on a worker thread, reading from a copy so
     * that results don't feed into their neighbors. Only voxels at least (n-1)/2 away from every
     * border are rewritten; the border layers keep their values.
     */
    public void compute_gaussian3D (final int n, final double sigma)
    {
        RSThread t = new RSThread (null, true, false)
        {

            @Override
            public void my_run ()
            {
                StopWatch sw = new StopWatch ();
                sw.start ();
                set_label ("gauss3d ...");
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_START, null));

                // forming gauss matrix 
                double [][][] gauss = new double [n][n][n];

                // An odd n centers the kernel on the voxel; n = 3 gives mid 1 and offsets -1..1.
                int mid = (n-1)/2;
                for (int i=0; i<n; i++) //x
                    for (int j=0; j<n; j++) //y
                        for (int k=0; k<n; k++) //z
                        {
                            // The weight falls as exp(-r^2/(4*sigma)), with r^2 the squared offset
                            // from the middle. For n = 3, the center gets 1 and a face neighbor
                            // gets exp(-1/(4*sigma)). The 1/sqrt(sigma) factor cancels out in the
                            // normalization below.
                            double tmp = -((i-mid)*(i-mid)+(j-mid)*(j-mid)+(k-mid)*(k-mid)) / (4.0*sigma);
                            gauss[i][j][k] = (1.0/Math.sqrt (sigma))*Math.exp (tmp);
                        }

                //normalize
                double sum = 0.0;
                // The weights are divided by their sum so they add up to 1, which keeps a flat
                // region at its value.
                for (int i=0; i<n; i++)
                    for (int j=0; j<n; j++)
                        for (int k=0; k<n; k++)
                            sum+=gauss[i][j][k];

                for (int i=0; i<n; i++)
                    for (int j=0; j<n; j++)
                        for (int k=0; k<n; k++)
                            gauss[i][j][k] = gauss[i][j][k]/sum;

                int dim_x = _vc.get_dim_x ();
                int dim_y = _vc.get_dim_y ();
                int dim_z = _vc.get_dim_z ();

                // Every convolution reads from this snapshot while _vc is written, so each output
                // depends only on the original values.
                VoxelCube vc_old = new VoxelCube (_vc);

                int n12 = ((n-1)/2);

                // Progress counts z from n12 to dim_z-n12-1, matching the slices the loop below
                // rewrites.
                init_progress_measure ("gauss ...", n12, dim_z-n12-1, n12);
                for (int z=n12; z<dim_z-n12; z++)
                {
                    for (int y=n12; y<dim_y-n12; y++)
                        for (int x=n12; x<dim_x-n12; x++)
                        {
                            double new_value=0.0;
                            for (int gz=0; gz<n; gz++)
                                for (int gy=0; gy<n; gy++)
                                    for (int gx=0; gx<n; gx++)
                                        new_value += gauss[gx][gy][gz]*vc_old.get (x-mid+gx, y-mid+gy, z-mid+gz);
                            // The result is rounded to the nearest integer before it is stored.
                            _vc.set (x, y, z, (int) Math.round (new_value));
                        }

                    send_message (new Message (M_FILTER3D_STEP, null));
                    set_progress_val (z);
                }
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_END, null));
                sw.stop ();
                if (Settings.get_bool_option (YaDiV.class, YaDiV.OPT_MEASURE_TIMES))
                    YaDiV.report (YaDiV.ReportType.REPORT_TIME, "compute_gaussian3D total_time :"+sw);
            }
        };
        t.start ();
    }

    /**
     * @param n number of iterations
     * @param es edge strength
     * @param eds edge detecting strength 0<eds<1
     * @param ced coherence enhancement diffusion 0<ced<1
     *
     */
    public void compute_nonlinear_diffusion (final int n,
                                             final double dt,
                                             final double es,  final double eds, final double ced)
    {
        // The spacings are scaled so the smallest one becomes 1. Spacing (0.5,0.5,2.0) gives
        // (1,1,4) for the difference terms.
        final double mins = get_min_spacing ();
        final double d_x = get_x_spacing()/mins;
        final double d_y = get_y_spacing()/mins;
        final double d_z = get_z_spacing()/mins;

        RSThread t = new RSThread (null, true, false)
        {
            @Override
            public void my_run ()
            {
                init_progress_measure ("anisotropic diffusion ...", 0, 2*n-1, 0);
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_START, null));

                int dim_x = _vc.get_dim_x ();
                int dim_y = _vc.get_dim_y ();
                int dim_z = _vc.get_dim_z ();

                // Used only as the output buffer for each step. calculate_nld_change writes every
                // voxel of it on every iteration, so the copied values are never read.
                VoxelCube dvdt = new VoxelCube (_vc);

                // Each of the n iterations first computes all changes from the current grid and
                // then applies them. A voxel's update therefore never affects its neighbors'
                // change within the same iteration.
                for (int i=0; i < n; i++)
                {
                    calculate_nld_change (_vc, dvdt,
                                          dt, es, eds, ced,
                                          dim_x, dim_y, dim_z,
                                          d_x, d_y, d_z);
                    set_progress_val (2*i);
                    for (int z=0; z < dim_z; z++)
                        for (int y=0; y < dim_y; y++)
                            for (int x=0; x < dim_x; x++)
                            {
                                // The sum is clamped to 0..range-1. With range 4096, 4090 + 10 is
                                // stored as 4095, and 5 - 12 is stored as 0.
                                int new_value = _vc.get (x, y, z) + dvdt.get (x, y, z);
                                if (new_value < 0)
                                    new_value = 0;
                                else if (new_value >= _max_voxel_value)
                                    new_value = _max_voxel_value-1;
                                _vc.set (x, y, z, new_value);
                            }
                    set_progress_val (2*i+1);
                    send_message (new Message (M_FILTER3D_STEP, null));
                }
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_END, null));
            }
        };
        t.start ();
    }

    public String get_dir_name () { return _dirname; } // used when loaded from directory (dicom)

    /**
     * Returns null before any load or when i is past the last slice.
     */
    public DiFile get_dicom_file (int i)
    {
        if (_dicom_files != null && i < _dicom_files.length)
            return _dicom_files[i];
        else
            return null;
    }

    /**
     * Returns 0 while no file array exists.
     */
    public int get_dicom_file_number ()
    {
        return _dicom_files == null ? 0 : _dicom_files.length;
    }

    public Segment get_segment (String name) { return _seg_map.get (name); }

    public int get_segment_number ()
    {
        return _seg_map.size ();
    }

    public int get_dim_x ()
    {
        return _vc.get_dim_x ();
    }

    public int get_dim_y ()
    {
        return _vc.get_dim_y ();
    }

    public int get_dim_z ()
    {
        return _vc.get_dim_z ();
    }

    public int get_active_image (int view_mode)
    {
        return _active[view_mode];
    }

    /**
     * Only a real change is announced. The message payload is the pair {view mode, new index}.
     */
    public void set_active_image (int viewmode, int i)
    {
        if (_active[viewmode] != i)
        {
            _active[viewmode] = i;
            setChanged ();
            int[] v = new int[2];
            v[0] = viewmode;
            v[1] = i;
            notifyObservers (new Message (M_NEW_ACTIVE_IMAGE, v)); // obj[] = {mode, active}
        }
    }

    public int get_slope ()
    {
        return _slope;
    }

    public int get_intercept ()
    {
        return _intercept;
    }

    public int get_grey_window_width ()
    {
        return _w_width;
    }

    public int get_grey_window_center ()
    {
        return _w_center;
    }

    public int get_voxel_value_range ()
    {
        return _max_voxel_value;
    }

    public int get_state ()
    {
        return _state;
    }

    /**
     * This returns the internal array itself, so writing into it changes where later slices are
     * placed.
     */
    public int[] get_iop_inc ()
    {
        return _iop_inc;
    }

    public int[] get_iop_start ()
    {
        return _iop_start;
    }

    public int[] get_iop_map ()
    {
        return _iop_map;
    }
    
    public double get_x_spacing ()
    {
        return _pixel_spacing[0];
    }

    public double get_y_spacing ()
    {
        return _pixel_spacing[1];
    }

    public double get_z_spacing ()
    {
        return _pixel_spacing[2];
    }

    /**
     * With spacing (0.5,0.5,2.0), max is 2.0 and min is 0.5.
     */
    public double get_max_spacing ()
    {
        return Math.max (_pixel_spacing[0], Math.max (_pixel_spacing[1], _pixel_spacing[2]));
    }

    public double get_min_spacing ()
    {
        return Math.min (_pixel_spacing[0], Math.min (_pixel_spacing[1], _pixel_spacing[2]));
    }

    public String get_sop_media_class ()
    {
        return _sop_media_class;
    }

    /**
     * Toggles a seed. The first stored seed equal to v is removed; if none matches, v is appended.
     * Either way, observers get M_SELECTXYZ with v.
     */
    public void add_or_remove_seed (Voxel v)
    {
        boolean gotcha = false;
        ListIterator<Voxel> vi = _seeds.listIterator ();
        while (vi.hasNext ())
        {
           Voxel seed = vi.next ();
           if (seed.equals (v))
           {
               vi.remove();
               gotcha = true;
               break;
           }
        }
        if (!gotcha)
            _seeds.add (v);
        setChanged ();
        notifyObservers (new Message (M_SELECTXYZ, v));
    }

    /**
     * This is the live table, so a caller's changes affect the stack directly.
     */
    public Hashtable<String, Segment> get_seg_map ()
    {
        return _seg_map;
    }

    /**
     * Replaces all current seeds with v alone.
     */
    public void set_seed (Voxel v)
    {
        _seeds.clear ();
        _seeds.add (v);
        setChanged ();
        notifyObservers (new Message (M_SELECTXYZ, v));
    }

    public LinkedList<Voxel> get_seeds ()
    {
        return _seeds;
    }

    public RegularGrid3i get_voxel_cube ()
    {
        return _vc;
    }

    /**
     * Lets the worker threads post their step messages the same way as every other notification in
     * this class.
     */
    public void send_message (Message m)
    {
        setChanged ();
        notifyObservers (m);
    }

    public String get_first_loaded_file_name ()
    {
        return _first_file_name;
    }

    /**
     * Read from the first slice's DiFile. After an import, that file holds the made-up study UID
     * set in import_images.
     */
    public String get_study_instance_uid ()
    {
        return _dicom_files[0].get_study_instance_uid ();
    }

    public String get_series_instance_uid ()
    {
        return _dicom_files[0].get_series_instance_uid ();
    }

    /**
     * Handles rename messages from observed segments. The old name's key is dropped and the
     * segment is stored under its new name, so get_segment and delete_segment find it.
     */
    @Override
    public void update (YObservable o, Message arg)
    {
        if ((arg instanceof Message) && (arg._type == Segment.M_SEG_NAME_CHANGED))
        {
            Segment seg = (Segment) o;
            String old_name = (String) arg._obj;
            String new_name = seg.get_name ();
            _seg_map.remove (old_name);
            _seg_map.put (new_name, seg);
        }
    }

    /**
     * Overwrites the whole grid with a synthetic pattern on a worker thread. Each voxel gets the
     * clamped sum of three cosine rings around three centers, scaled to the current value range.
     */
    public void compute_clown ()
    {
        RSThread t = new RSThread (null, true, false)
        {

            @Override
            public void my_run ()
            {
                StopWatch sw = new StopWatch ();
                sw.start ();
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_START, null));

                double fx, fy, fz;
                double dx, dy, dz;
                double r1, r2, r3;

                int dim_x = _vc.get_dim_x ();
                int dim_y = _vc.get_dim_y ();
                int dim_z = _vc.get_dim_z ();
                // Each index is mapped into [-0.4, 0.4). With dim 100, x = 50 gives 0.4*... no: x
                // = 50 gives 50*0.008-0.4 = 0.
                double sc_x = 0.8/(dim_x);
                double sc_y = 0.8/(dim_y);
                double sc_z = 0.8/(dim_z);

                init_progress_measure ("clown ...", 0, dim_z-1, 0);
                // With range 256 this is 127.5, so the clamped maximum of 2 maps to 255.
                double value_scale = 0.5*(get_voxel_value_range ()-1);
                for (int z=0; z<dim_z; z++)
                {
                    fz = z*sc_z-0.4;
                    for (int y=0; y<dim_y; y++)
                    {
                        fy = y*sc_y-0.4;
                        for (int x=0; x<dim_x; x++)
                        {
                            fx = x*sc_x-0.4;

                            // The three centers sit at z = -0.2, z = +0.2 and y = -0.2 in these
                            // coordinates.
                            dx = fx;
                            dy = fy;
                            dz = fz+0.2;
                            r1 = Math.sqrt (dx*dx+dy*dy+dz*dz);

                            dx = fx;
                            dy = fy;
                            dz = fz-0.2;
                            r2 = Math.sqrt (dx*dx+dy*dy+dz*dz);

                            dx = fx;
                            dy = fy+0.2;
                            dz = fz;
                            r3 = Math.sqrt (dx*dx+dy*dy+dz*dz);

                            // The rings around each center get closer with frequencies 20, 30 and
                            // 40. The -1 lowers the sum, and the clamp below keeps it within 0..2.
                            double new_value_d = Math.cos (r1*20.)+
                                                 Math.cos (r2*30.)+
                                                 Math.cos (r3*40.)-1;
                            if (new_value_d > 2)
                                new_value_d = 2;
                            else if (new_value_d<0)
                                new_value_d = 0.0;
                            _vc.set (x, y, z, (int) Math.round (new_value_d * value_scale));
                        }
                    }
                    send_message (new Message (M_FILTER3D_STEP, null));
                    set_progress_val (z);
                }
                setChanged ();
                notifyObservers (new Message (M_FILTER3D_END, null));
                sw.stop ();
                if (Settings.get_bool_option (YaDiV.class, YaDiV.OPT_MEASURE_TIMES))
                    YaDiV.report (YaDiV.ReportType.REPORT_TIME, "compute_clown: "+sw);
            }
        };
        t.start ();
    }

    /**
     * calculate the change of the voxel cube values by one nonlinear diffusion step
     */
    private static void calculate_nld_change (RegularGrid3i vc, RegularGrid3i dvdt,
                                              double dt,
                                              double es, double eds,
                                              double ced,
                                              int wx, int wy, int wz,
                                              double dx, double dy, double dz)
    {
       // One explicit diffusion step. It builds a 3x3 tensor from the central gradient, evaluates
       // its flux at the six face midpoints and stores the divergence times dt, truncated to an
       // int, in dvdt. Changes smaller than 1 in magnitude therefore become 0.
       double txx, tyy, tzz;
       double txy, txz, tyz;

       for (int z=0; z < wz; z++) // for each slice
       {
           // At a border the missing neighbor is replaced by the one on the other side. z = 0 uses
           // z+1 for zm, and z = wz-1 uses z-2 for zp.
           int zp = ((z < wz-1) ? z+1 : z-1);
           int zm = ((z > 0) ? z-1 : z+1);

           for (int y=0; y < wy; y++)
           {
               int yp = ((y < wy-1) ? y+1 : y-1);
               int ym = ((y > 0) ? y-1 : y+1);

               for (int x=0; x < wx; x++)
                {
                   int xp = ((x < wx-1) ? x+1 : x-1);
                   int xm = ((x > 0) ? x-1 : x+1);

                   // Values are read as doubles, so the differences below keep their fractions
                   // until the final cast.
                   double v000 = vc.get (x, y, z);

                   double vp00 = vc.get (xp, y, z);
                   double vm00 = vc.get (xm, y, z);
                   double v0p0 = vc.get (x, yp, z);
                   double v0m0 = vc.get (x, ym, z);
                   double v00p = vc.get (x, y, zp);
                   double v00m = vc.get (x, y, zm);

                   // Central differences over two steps, each divided by that axis's normalized
                   // spacing.
                   double g000_x = (vp00-vm00)/(2*dx);
                   double g000_y = (v0p0-v0m0)/(2*dy);
                   double g000_z = (v00p-v00m)/(2*dz);

                   double cx, cy, cz;
                   double cxq, cyq, czq;
                   double gradq, diff;

                   cx = g000_x; cy = g000_y; cz = g000_z;
                   cxq = cx*cx; cyq = cy*cy; czq = cz*cz;
                   gradq = cxq + cyq + czq;
                   // The diffusivity falls as the gradient grows. With eds 0.5 and es 1, a flat
                   // voxel gets 1.0 and a squared gradient of 1 gives 0.5/2 + 0.5 = 0.75. With eds
                   // 0 the result is always 1.
                   diff = eds / (1 + gradq*es) + (1-eds);
                   
                   // Without a usable gradient direction, the tensor is isotropic with half the
                   // diffusivity on its diagonal.
                   if (gradq <= 1e-40) // plateaus
                   {
                      txx = tyy = tzz = diff*0.5;
                      txy = txz = tyz = 0;
                   }
                   else
                   {
                      // normalize gradient components
                      double inorm = Math.sqrt (1.0/gradq);
                      // With the unit gradient c, the tensor is diff*(I - (1-ced)*c*c^T). It
                      // diffuses by diff*ced along the gradient and by diff across it. With ced
                      // 0.2, that is one fifth as much along the edge normal.
                      cx *= inorm; cy *= inorm; cz *= inorm;
                      txx = 1-cx*cx*(1-ced);
                      txy = 0-cx*cy*(1-ced);
                      txz = 0-cx*cz*(1-ced);
                      tyy = 1-cy*cy*(1-ced);
                      tyz = 0-cy*cz*(1-ced);
                      tzz = 1-cz*cz*(1-ced);
                      txx *= diff;
                      txy *= diff;
                      txz *= diff;
                      tyy *= diff;
                      tyz *= diff;
                      tzz *= diff;
                   }

                   // The diagonal neighbors are needed for the cross terms of the face gradients
                   // below.
                   double vpp0 = vc.get (xp, yp, z);  
                   double vmp0 = vc.get (xm, yp, z);
                   double vpm0 = vc.get (xp, ym, z);
                   double vmm0 = vc.get (xm, ym, z);

                   double v0pp = vc.get (x, yp, zp);
                   double v0mp = vc.get (x, ym, zp);
                   double v0pm = vc.get (x, yp, zm);
                   double v0mm = vc.get (x, ym, zm);

                   double vp0p = vc.get (xp, y, zp);
                   double vp0m = vc.get (xp, y, zm);              
                   double vm0p = vc.get (xm, y, zp);
                   double vm0m = vc.get (xm, y, zm);

                   // calculate the gradient components surrounding the
                   // central gradient (3D)
                   // interpolation of neighbor gradient elements
                   double gp00_x = (vp00 - v000) / dx;
                   // At the +x face, x uses a one-sided difference. y and z average the central
                   // differences of the two voxels that share the face, hence the factor 4. The
                   // other five faces follow the same pattern on their own axes.
                   double gp00_y = (vpp0 + v0p0 - vpm0 - v0m0) / (4*dy);
                   double gp00_z = (vp0p + v00p - vp0m - v00m) / (4*dz);

                   double gm00_x = -(vm00 - v000) / dx;
                   double gm00_y = (vmp0 + v0p0 - vmm0 - v0m0) / (4*dy);
                   double gm00_z = (vm0p + v00p - vm0m - v00m) / (4*dz);

                   double g0p0_y = (v0p0 - v000) / dy;
                   double g0p0_z = (v0pp + v00p - v0pm - v00m) / (4*dz);
                   double g0p0_x = (vpp0 + vp00 - vmp0 - vm00) / (4*dx);

                   double g0m0_y = -(v0m0 - v000) / dy;
                   double g0m0_z = (v0mp + v00p - v0mm - v00m) / (4*dz);
                   double g0m0_x = (vpm0 + vp00 - vmm0 - vm00) / (4*dx);

                   double g00p_z = (v00p - v000) / dz;
                   double g00p_x = (vp0p + vp00 - vm0p - vm00) / (4*dx);
                   double g00p_y = (v0pp + v0p0 - v0mp - v0m0) / (4*dy);

                   double g00m_z = -(v00m - v000) / dz;
                   double g00m_x = (vp0m + vp00 - vm0m - vm00) / (4*dx);
                   double g00m_y = (v0pm + v0p0 - v0mm - v0m0) / (4*dy);

                   // The diffusion tensor T multiplied by the respective
                   // coherence enhancing shape
                   double tgp00_x = txx*gp00_x+txy*gp00_y+txz*gp00_z;
                   // Only the normal component of each flux is needed, because the divergence
                   // takes the difference across each axis' pair of faces.
                   double tgm00_x = txx*gm00_x+txy*gm00_y+txz*gm00_z;
                   double tg0p0_y = txy*g0p0_x+tyy*g0p0_y+tyz*g0p0_z;
                   double tg0m0_y = txy*g0m0_x+tyy*g0m0_y+tyz*g0m0_z;
                   double tg00p_z = txz*g00p_x+tyz*g00p_y+tzz*g00p_z;
                   double tg00m_z = txz*g00m_x+tyz*g00m_y+tzz*g00m_z;

                   // calculation of the divergence
                   double diverg = (tgp00_x-tgm00_x)/dx+
                                   (tg0p0_y-tg0m0_y)/dy+
                                   (tg00p_z-tg00m_z)/dz;
                   // The divergence of the face fluxes, scaled by the time step, is the change for
                   // this voxel.
                   double change = diverg * dt;
                   dvdt.set (x, y, z, (int) change);
                }
            }
        }
    }

    /**
     * The voxel count is computed as a long so the product can't overflow. 512x512x400 = 104857600
     * gives a VoxelCube, while 1024x1024x2048 = 2^31 goes past the limit and gives a
     * VoxelCube32Pack8.
     */
    public RegularGrid3i create_voxel_cube_instance (int dim_x, int dim_y, int dim_z)
    {

        RegularGrid3i vc;
        // check whether we can use the normal VC or the packed 8bit normal
        long voxel_number = (long) dim_x*dim_y*dim_z;  
        if (voxel_number < Integer.MAX_VALUE-10)
            vc = new VoxelCube (dim_x, dim_y, dim_z);
        else
            vc = new VoxelCube32Pack8 (dim_x, dim_y, dim_z);
        return vc;
    }

    public VoxelCubeHistogram get_vch () { return _vch; }

    /**
     * Checks the first file's size on the calling thread, then imports every file as one 8-bit
     * grey slice on a worker. Files are ordered by folder, then by name. Spacing comes from the
     * arguments, and an optional circular crop zeroes the corners. If the first file has no reader
     * or can't be read, the method reports it and returns before any thread starts.
     */
    public void import_images (final File[] selected_files, 
                               final double sp_x, final double sp_y, final double sp_z,
                               final boolean crop,
                               final int crop_border)
    {
        int selected_w;
        int selected_h;

        /**
         * compute file resolution
         */
        try (ImageInputStream iis = ImageIO.createImageInputStream (selected_files[0])) { // just check initial pic
            Iterator<ImageReader> readers = ImageIO.getImageReaders (iis);
            // An Iterator's next throws NoSuchElementException when ImageIO finds no reader, which
            // the catch below reports.
            ImageReader reader = readers.next ();
            reader.setInput (iis, true);
            BufferedImage img = reader.read (0);
            if (img == null)
            {
                YaDiV.report (YaDiV.ReportType.REPORT_ERROR,
                        "ImageStack::import failed to load initial pic (could not be read)");
                return;
            }
            selected_w = img.getWidth ();
            selected_h = img.getHeight ();
        } catch (IOException | NoSuchElementException ex) { // no reader for the format
            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::import failed to load initial pic" + " - " + ex.getMessage ());
            return;
        }

        // sorts files by their directory first, then alphabetically by name
        class DirAlphaComparator implements Comparator<File>
        {
            @Override
            public int compare (File a, File b)
            {
                // String.valueOf turns a missing parent into the text "null", so files without a
                // parent still compare. Names compare as text, so img10.png sorts before img2.png.
                int result = String.valueOf (a.getParent ()).compareTo (String.valueOf (b.getParent ()));
                if (result == 0)
                    result = a.getName ().compareTo (b.getName ());
                return result;
            }
        }

        RSThread t = new RSThread (null, true, false)
        {
@Override
public void my_run ()
{
    StopWatch sw = new StopWatch ();

    Comparator<File> byDirThenAlpha = new DirAlphaComparator ();
    // This sorts the caller's array in place, and slice i is the file at position i after sorting.
    Arrays.sort (selected_files, byDirThenAlpha);
    /* now they are guaranteed to be in the proper order */

    _active[0] = _active[1] = _active[2] = 0;
    // As in the DICOM load, the stack is cleared on the worker before any loading message.
    clear ();

    // Every file gets a DiFile slot, even one that is later skipped.
    _dicom_files = new DiFile[selected_files.length];  // one dicom file for each imported file ...
    _first_file_name = null; // not for import, cause not from dicom directory
    setChanged ();
    notifyObservers (new Message (M_LOADING_START, null));
    _state = STATE_LOADING;
    init_progress_measure ("importing images ...", 0, selected_files.length, 0);
    int first_read = -1; // the image the cube is made from
    ImageReader reader;
    try (ImageInputStream iis = ImageIO.createImageInputStream (selected_files[0]))
    {
        Iterator<ImageReader> readers = ImageIO.getImageReaders (iis);
        // The reader chosen for the first file is reused for every file, with only its input
        // changed, so all files are expected to share that format.
        reader = readers.next (); // image specific reader ...
    } catch (IOException | NoSuchElementException ex) {
        YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::import failed to load initial pic" + " - " + ex.getMessage ());
        return;
    }
    for (int i = 0; i < selected_files.length; i++)
    {
        String file_name = selected_files[i].getAbsolutePath ();
        YaDiV.report (YaDiV.ReportType.REPORT_DEBUG, "importing "+file_name);
        int voxel_counter = i*selected_w*selected_h; // a skipped image leaves its slice empty
        // Each slice gets its own minimal DiFile with fixed study and series UIDs. It is stored
        // before reading, so skipped images still have an entry.
        DiFile df = new DiFile (DiFile.ENDIAN_LITTLE, DiFile.VR_EXPLICIT); // integrated dicom file data structure
        HashMap<Integer, DiDataElement> data_elements = df.get_data_elements ();
        DiDataElement de;
        // study instance uid (VR UI)
        de = new DiDataElement (0x0020, 0x000d, 0x5549, new String ("100").getBytes ());
        data_elements.put (de.get_tag (), de);
        // series instance uid (VR UI)
        de = new DiDataElement (0x0020, 0x000e, 0x5549, new String ("101").getBytes ());
        data_elements.put (de.get_tag (), de);
        _dicom_files[i] = df;
        try (ImageInputStream iis = ImageIO.createImageInputStream (selected_files[i])) {
            // The second argument to setInput means the reader only reads forward through the
            // stream.
            reader.setInput (iis, true);
            BufferedImage img = reader.read (0);
            if (img == null)
            {
                YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "failed to open!");
                continue;
            }

            int w = img.getWidth ();
            int h = img.getHeight ();
            // An image with a different size is skipped, and its slice is left unwritten.
            if ((w != selected_w) || (h != selected_h))
            {
                YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "wrong resolution - aborting!");
                continue;
            }
            if (first_read < 0) // first image, delete old segments and prepare initialization ...
            {
                first_read = i;
                // Imported data is treated as unsigned 8-bit with a full 0..255 window centered at
                // 128.
                _max_voxel_value = 256;  // hard coded ...
                _intercept = 0;
                _slope = 1;
                _w_width  = 256;
                _w_center = 128;
                // The grid's slice count is the number of selected files, including any that turn
                // out unreadable.
                _vc = create_voxel_cube_instance (w, h, selected_files.length);
                // The identity map is set here. Pixels are written through a linear index, so
                // _iop_inc and _iop_start are not used and keep whatever values an earlier load
                // left.
                _iop_map[0] = 0; // dicom x -> voldim x
                _iop_map[1] = 1; // dicom y -> voldim y
                _iop_map[2] = 2; // dicom z -> voldim z
                _pixel_spacing[0] = sp_x; // x_spacing
                _pixel_spacing[1] = sp_y; // y_spacing
                _pixel_spacing[2] = sp_z; // slice_thickness
                setChanged ();
                notifyObservers (new Message (M_LOADING_VC_INIT, df));
                // Runs only once, for the image that set up the grid, since first_read is set just
                // above.
                Collection<Segment> segs = new LinkedList<> (_seg_map.values ());
                for (Segment s : segs) if (s != _tmp_seg) delete_segment (s);
                // The temporary segment's mask is sized to match the new grid.
                _tmp_seg.set_bc (new BitCube (w, h, selected_files.length));
            }
            int[] pixels = new int[w*h];
            // getRGB gives a grey image's level converted to sRGB, so a grey one is read from its raster
            final boolean grey = img.getType () == BufferedImage.TYPE_BYTE_GRAY;
            // The crop keeps a disk centered at (h/2, h/2) with radius (h-2*crop_border)/2. With h
            // 512 and border 16, the radius is 240, and pixel (256,10) lies 246 away, so it is
            // zeroed.
            if (crop)
            {
                int half_h = h/2;
                int dist_sqr = ((h-2*crop_border)/2)*((h-2*crop_border)/2);
                int idx = 0;
                for (int y=0; y<h; y++)
                {
                    // Only the squared y distance is computed per row; the x part is added inside
                    // the loop.
                    int dist_y_sqr = (half_h - y)*(half_h-y);
                    for (int x=0; x<w; x++)
                        if (dist_y_sqr + (half_h - x)*(half_h-x) < dist_sqr)
                        {
                            // Masking with 0xff keeps the lowest byte of the packed ARGB value,
                            // the blue channel.
                            pixels[idx] = grey ? img.getRaster ().getSample (x, y, 0) : img.getRGB (x, y) & 0xff;
                            // voxel_counter runs across all images with x fastest, then y, then
                            // file, and each file starts at its own slice.
                            _vc.set (voxel_counter++, pixels[idx++]);
                        } else {
                            // Pixels outside the disk still advance voxel_counter, so every row
                            // keeps its full width in the grid.
                            pixels[idx] = 0;
                            _vc.set (voxel_counter++, pixels[idx++]);
                        }
                }
            } else {
                int idx = 0;
                for (int y=0; y<h; y++)
                {
                    for (int x=0; x<w; x++)
                    {
                        // Pixels are taken in row order, x fastest. A 256x256 slice 3 therefore
                        // starts at index 196608.
                        pixels[idx] = grey ? img.getRaster ().getSample (x, y, 0) : img.getRGB (x, y) & 0xff;
                        _vc.set (voxel_counter++, pixels[idx++]);
                    }
                }
            }
            // The DiFile gets the pixels with 1 byte per sample before its pixel data element is
            // dropped on the next line.
            df.set_pixel_data (w, h, pixels, 1); // 8bit grey

            data_elements.remove (Integer.valueOf (0x7FE00010)); // free the 'redundant' pixel data since it's not used
        } catch (IOException ex) {
            YaDiV.report (YaDiV.ReportType.REPORT_ERROR, "ImageStack::import "+ex.getMessage ());
        }
        // FIRST_IMAGE is only sent for the image that set up the grid, and only after its pixels
        // are written.
        if (i == first_read)
        {
            setChanged ();
            notifyObservers (new Message (M_LOADING_FIRST_IMAGE, df));
        }
        set_progress_val (i+1);
        setChanged ();
        notifyObservers (new Message (M_LOADING_NEW_IMAGE, df));
    }
    // The reader is released once after the loop, because the same one served every file.
    reader.dispose ();
    // The box covers the whole grid, including slices of images that were skipped.
    _bounding_box.set_box (0, 0, 0, _vc.get_dim_x ()-1, _vc.get_dim_y ()-1, _vc.get_dim_z ()-1);
    _state = STATE_LOADED;
    setChanged ();
    notifyObservers (new Message (M_LOADING_END, null));
    sw.stop ();
    if (Settings.get_bool_option (YaDiV.class, YaDiV.OPT_MEASURE_TIMES))
        YaDiV.report (YaDiV.ReportType.REPORT_TIME, "Importing Time: "+sw);
}
};
        t.start ();
 
    }

}
