/*
 * Static helpers that open Swing dialogs and file choosers and pass the user's choice to the image
 * stack held by MasterControl. The creation dialogs check limits before opening: the stack must be
 * loaded, and there is a maximum number of segments and of lights. The file choosers start in a
 * directory taken from the YaDiV settings and fall back to the chooser's default when that
 * directory does not exist. Segment saving and loading run on an RSThread. Its my_run does the
 * file work, and its update callback, registered on the segment only around the save or load call,
 * advances the progress bar once per slice message. _win is the parent of most message boxes.
 */
package main;

import gui.DICOMPreview;
import gui.ImportImageDialog;
import gui.LightDialog;
import gui.SegDialog;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import main.view3d.LightModel;

import misc.Helper;
import misc.dicom.DicomFileFilter;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsBrowser;

import threads.RSThread;

/** Provides all actions for showing dialogs and opening files.
 */
public final class YDialogs {

	//
	// attributes
	//
	public static MainWindow _win;
	/**
	 * Upper bound on segments. new_seg_dialog refuses once get_segment_number() reaches this
	 * value, so with 9 a tenth segment is rejected.
	 */
	public static int MAX_SEG_NUM = 9;

	//
	// methods
	//

	/** Shows a dialogue that asks for a confirmation before deleting the
	 *  given segment from the BC list.
	 */
	public static final void seg_del_dialog(Segment seg) {
		final int n = JOptionPane.showConfirmDialog(
				_win, "Do you really want to delets this segmentation?",
				"An Inane Question", JOptionPane.YES_NO_OPTION);
		// Only an explicit YES deletes; NO or closing the box leaves the segment in place.
		if (n == JOptionPane.YES_OPTION)
			MasterControl.get_is().delete_segment(seg);
	} // seg_del_dialog()

	/** Shows a dialog for a new segment.
	 *  Handles errors like too many segments or an unloaded dicom series.
	 */
	public static final void new_seg_dialog(Segment seg) {
		final ImageStack is = MasterControl.get_is();
		// A new segmentation is allowed only while the image stack reports STATE_LOADED.
		if (is.get_state() != ImageStack.STATE_LOADED) {
			JOptionPane.showMessageDialog(_win,
					"Cant create segmentation without a dicom series.",
					"Inane error", JOptionPane.ERROR_MESSAGE);
		} else if (is.get_segment_number() >= MAX_SEG_NUM) {
			// The check is >=, so the count can reach MAX_SEG_NUM through this dialog but not pass
			// it.
			JOptionPane.showMessageDialog(_win,
					"Maximum number of segmentations reached.",
					"Inane error", JOptionPane.ERROR_MESSAGE);
		} else {
			SegDialog new_seg_dia = new SegDialog(seg);
			new_seg_dia.setVisible(true);
		}
	} // new_seg_dialog()

	/**
	 * Lets the user pick a DICOM entry and, if it is readable, asks the image stack to load from
	 * its absolute path; cancelling does nothing.
	 */
	public static void open_dicom_file_dialog() {
		final String dir_str = 
			 Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_DIR);
		
		final File f = new File(dir_str);
		JFileChooser chooser;
		
		// A default directory from the settings that no longer exists is not passed on; the
		// no-argument chooser starts in the platform default instead.
		if (f.exists()) 
			chooser = new JFileChooser(dir_str);
		else
			chooser = new JFileChooser();
		// The accessory previews the highlighted DICOM entry, and the filter limits what the
		// chooser lists.
		chooser.setAccessory(new DICOMPreview(chooser));
		chooser.setFileFilter(new DicomFileFilter());

		final int return_value = chooser.showOpenDialog(MasterControl.get_window());
		if (return_value == JFileChooser.APPROVE_OPTION) {
			final File selected_file = chooser.getSelectedFile();
			
			// check if we can read from the given directory
			if (!selected_file.canRead()) {
				// An unreadable selection is reported and the load is skipped, so the current
				// stack stays as it was.
				YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
						"open_dicom_file_dialog: could not read file " + 
						selected_file.getAbsolutePath());
				return;
			}
			
			MasterControl.get_is().init_from_dir(selected_file.getAbsolutePath());
		}

	} // open_dicom_file_dialog()

	public static void import_image_dialog() {
		final ImportImageDialog iid = new ImportImageDialog(
				 Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_IMPORT_DIR));
		iid.setVisible(true);		
	} // import_image_dialog

	public static void save_seg_dialog(final Segment seg) {
		final String dir_str = 
			 Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_SEG_DIR);

		final File f = new File(dir_str);
		// Suggested name is the last directory of the loaded series, an underscore, the segment
		// name and .seg; a series in a folder CT01 with a segment named liver gives
		// CT01_liver.seg.
		final String suggested_name = 
			Helper.get_last_dir(MasterControl.get_is().get_dir_name()) +
		       "_" + seg.get_name() + ".seg";

		JFileChooser chooser;
		if (f.exists())
			chooser = new JFileChooser(dir_str);
		else
			chooser = new JFileChooser();
		chooser.setSelectedFile(new File(suggested_name));
		int ret = chooser.showSaveDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			// Saving runs on a separate RSThread so the chooser returns at once; the progress
			// range is the cube's z size, one step per M_SEG_SAVING_SLICE message.
			final RSThread rst_saving = new RSThread(null, true, false) {
				public void my_run() {
					final File file = chooser.getSelectedFile();
					init_progress_measure("saving segment ...", 0, 
							MasterControl.get_is().get_voxel_cube().get_dim_z(), 0);

					if (file.exists()) {
						if (!file.canWrite()) {
							YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
									"could not write file " + file.getAbsolutePath());
						}
					}
					
					boolean save = true; // default is true
					// An existing file is only overwritten after the user answers YES; any other
					// answer writes nothing.
					if (file.exists()) {
						int n = JOptionPane.showConfirmDialog(MasterControl.get_window(),
								file.getName() + " already exists. Overwrite it " +
							    "(original content will be lost)?",
								"what is this string good for",
								JOptionPane.YES_NO_OPTION);
						save = (n == JOptionPane.YES_OPTION);
					}
		
					if (save) {
						// The thread observes the segment only around save_seg, so its update
						// counts slice messages from this save alone.
						seg.addObserver(this, "observing save status");				
						seg.save_seg(file);
						seg.deleteObserver(this);
					}
				} // my_run
				
				public void update(YObservable sender, Message m) {
					// Every message from the observed segment arrives here; only slice messages
					// move the progress bar, one step each.
					if (m._type == Segment.M_SEG_SAVING_SLICE)
						inc_progress_value(1);
				}
			};
			rst_saving.start();
		}
	} // save_seg_dialog

	/**
	 * Accepts several files at once. Each is loaded into a temporary Segment sized like the voxel
	 * cube and copied into a new stack segment only if the dimensions match.
	 */
	public static void load_seg_dialog() {
		final String dir_str = 
			 Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_SEG_DIR);

		final File f = new File(dir_str);
		JFileChooser chooser;
		if (f.exists())
			chooser = new JFileChooser(dir_str);
		else
			chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		int ret = chooser.showOpenDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			final RSThread rst_loading = new RSThread(null, true, false) {
				public void my_run() {
					final File[] files = chooser.getSelectedFiles();
					// The progress range is z slices times file count; 3 files over a 100-slice
					// cube give 300 steps, one per M_SEG_LOADING_SLICE message.
					init_progress_measure("loading segment ...", 0, 
						MasterControl.get_is().get_voxel_cube().get_dim_z() * files.length, 0);
					for (int i = 0; i < files.length; ++i) {
						File file = files[i];
						if (file.exists()) {
							if (!file.canRead()) {
								YaDiV.report(YaDiV.ReportType.REPORT_ERROR,
										"could not read file " + file.getAbsolutePath());
								// An unreadable file is skipped and the loop moves on to the next
								// one.
								continue;
							}
						}
						
						// all ok on a file level, let's load it
						ImageStack is = MasterControl.get_is();
						RegularGrid3i vc = is.get_voxel_cube();
						Segment load_seg = new Segment("loading", vc.get_dim_x(), 
								vc.get_dim_y(), vc.get_dim_z());
						load_seg.addObserver(this, "observing load status");
						load_seg.load_seg(file);
						load_seg.deleteObserver(this);
						
						// check if segment dims match the volume dims
						BitCube bc = load_seg.get_bc();
						// The loaded bit cube is compared axis by axis with the voxel cube; on a
						// mismatch only an error box appears and no segment is added.
						if ((bc.get_dim_x() == vc.get_dim_x()) && 
							(bc.get_dim_y() == vc.get_dim_y()) &&
							(bc.get_dim_z() == vc.get_dim_z())) {
							Segment seg = is.create_segment(
									load_seg.get_name(), load_seg.get_color());
							if (seg == null) // the name is taken
								seg = is.create_segment(Helper.get_unique_key(load_seg.get_name(), is.get_seg_map()), load_seg.get_color());
							// The new stack segment takes the loaded bit cube; the temporary
							// segment is not kept.
							seg.set_bc(load_seg.get_bc());
						} else {
							JOptionPane.showMessageDialog(YDialogs._win, 
									"Segment dimensions (" + bc.get_dim_x()
									+ "," + bc.get_dim_y() + "," + bc.get_dim_z()
									+ ")" + " do not match the currently opened" +
									" volume data" + " (" + vc.get_dim_x() +
									"," + vc.get_dim_y() + "," + vc.get_dim_z() + ").",
									"Inane error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}

				@Override
				public void update(YObservable sender, Message m) {
					if (m._type == Segment.M_SEG_LOADING_SLICE)
						inc_progress_value(1);
				}
			};
			rst_loading.start();
		}
	} // load_seg_dialog
		
	/**
	 * Opens the browser for the YaDiV settings in its own frame, sized to its contents by pack.
	 */
	public static void show_settings_browser() {
		final JFrame win = new JFrame("Settings Browser");
		SettingsBrowser sv = new SettingsBrowser("YaDiV");
		win.add(sv);
		win.pack();
		win.setVisible(true);
	} // show_settings_browser()
	
	public static void light_dialog(LightModel template) {
		int MAX_LIGHT_NUM = 10;
		// Same pattern as new_seg_dialog with a local limit of ten: the dialog opens only while
		// fewer than ten lights exist.
		if (MasterControl.get_lights().size() >= MAX_LIGHT_NUM) {
			JOptionPane.showMessageDialog(_win,
					"Maximum number of lights reached.",
					"Inane error", JOptionPane.ERROR_MESSAGE);
		} else {
			LightDialog new_seg_dia = new LightDialog(template);
			new_seg_dia.setVisible(true);
		}
	} // light_dialog

	public static void notify_user(String message) {
		// Uses the ERROR_MESSAGE type, so every notification shows the error icon whatever its
		// content.
		JOptionPane.showMessageDialog(_win, message, 
				"User Notification", JOptionPane.ERROR_MESSAGE);
	}
	
} // class YDialogs
