/*
 * Builds the main window's menus: file, segment, volume, view and lights. Items that need a loaded
 * volume are marked with a client property keyed by the shared NEEDS_VOLUME listener, which
 * enables or disables them each time their menu opens. Segment menus are SegmentMenu subclasses
 * that rebuild their items from the image stack on opening and pass the chosen segment to chosen.
 * Volume operations read their numbers through ask and check ranges before calling the image
 * stack.
 */
package main;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import main.tools.ToolSegGen;

import settings.Settings;

/**
 * The menu of the main window. Segment and volume items work only while a volume is loaded.
 */
@SuppressWarnings("serial")
public class MenuBar extends JMenuBar {

	/**
	 * Lists one item per segment (the selection left out), sorted by name, when the menu
	 * opens.
	 */
	private abstract static class SegmentMenu extends JMenu implements MenuListener {
		/**
		 * Registers itself as its own menu listener, so menuSelected runs each time the submenu
		 * opens.
		 */
		SegmentMenu(String text) {
			super(text);
			addMenuListener(this);
		}

		abstract void chosen(Segment seg);

		public void menuSelected(MenuEvent e) {
			// Rebuilt on every opening, so segments added, renamed or deleted since the last
			// opening are shown as they are now.
			removeAll();
			ArrayList<Segment> segs = new ArrayList<Segment>(MasterControl.get_is().get_seg_map().values());
			Collections.sort(segs, new Comparator<Segment>() {
				public int compare(Segment a, Segment b) {
					// String.compareTo orders by char values, so upper-case names come before
					// lower-case ones.
					return a.get_name().compareTo(b.get_name());
				}
			});
			// Reference comparison: only the segment holding the very TMP_SEG_NAME String is left
			// out.
			for (final Segment seg : segs)
				if (seg.get_name() != ToolSegGen.TMP_SEG_NAME)
					add(new AbstractAction(seg.get_name()) {
						public void actionPerformed(ActionEvent ev) {
							chosen(seg);
						}
					});
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuCanceled(MenuEvent e) {
		}
	}

	/**
	 * Enables the items that need a volume only while one is loaded.
	 */
	private static final MenuListener NEEDS_VOLUME = new MenuListener() {
		public void menuSelected(MenuEvent e) {
			JMenu menu = (JMenu) e.getSource();
			boolean loaded = MasterControl.get_is().get_state() == ImageStack.STATE_LOADED;
			// getItem returns null for separators, hence the null check.
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && menu.getItem(i).getClientProperty(NEEDS_VOLUME) != null)
					menu.getItem(i).setEnabled(loaded);
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuCanceled(MenuEvent e) {
		}
	};

	public MenuBar() {
		JMenu file = new JMenu("File");
		file.addMenuListener(NEEDS_VOLUME);
		file.add(new AbstractAction("Open DICOM series...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.open_dicom_file_dialog();
			}
		});
		file.add(new AbstractAction("Import images...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.import_image_dialog();
			}
		});
		file.addSeparator();
		// add returns the menu item it made for the action, which needs_volume then marks.
		needs_volume(file.add(new AbstractAction("Load segments...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.load_seg_dialog();
			}
		}));
		needs_volume(file.add(new SegmentMenu("Save segment") {
			void chosen(Segment seg) {
				YDialogs.save_seg_dialog(seg);
			}
		}));
		needs_volume(file.add(new SegmentMenu("Export segment surface") {
			void chosen(Segment seg) {
				export_surface(seg);
			}
		}));
		file.addSeparator();
		file.add(new AbstractAction("Settings...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.show_settings_browser();
			}
		});
		file.add(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		add(file);

		JMenu segment = new JMenu("Segment");
		segment.addMenuListener(NEEDS_VOLUME);
		needs_volume(segment.add(new AbstractAction("New...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.new_seg_dialog(null);
			}
		}));
		needs_volume(segment.add(new SegmentMenu("Edit") {
			void chosen(Segment seg) {
				new gui.SegDialog(seg).setVisible(true);
			}
		}));
		needs_volume(segment.add(new SegmentMenu("Delete") {
			void chosen(Segment seg) {
				YDialogs.seg_del_dialog(seg);
			}
		}));
		add(segment);

		JMenu volume = new JMenu("Volume");
		volume.addMenuListener(NEEDS_VOLUME);
		needs_volume(volume.add(new AbstractAction("Resize...") {
			public void actionPerformed(ActionEvent e) {
				double[] f = ask("Factors for x, y and z (0.5 halves, 2 doubles):", "1 1 1", 3);
				// A null result means the user cancelled or was already told of a parse error, so
				// nothing more is shown.
				if (f != null && (f[0] <= 0 || f[1] <= 0 || f[2] <= 0))
					YDialogs.notify_user("The factors must be greater than 0.");
				else if (f != null)
					MasterControl.get_is().resize(f[0], f[1], f[2]);
			}
		}));
		needs_volume(volume.add(new AbstractAction("Gaussian filter...") {
			public void actionPerformed(ActionEvent e) {
				double[] p = ask("Kernel size (odd, 3 or more) and sigma:", "3 1.0", 2);
				// Example: 3 passes; 4 fails since 4 % 2 is 0, and 3.5 fails since 3.5 % 2 is 1.5,
				// so only odd whole numbers get through.
				if (p != null && (p[0] < 3 || p[0] % 2 != 1 || p[1] <= 0))
					YDialogs.notify_user("The kernel size must be odd and at least 3, sigma greater than 0.");
				else if (p != null)
					MasterControl.get_is().compute_gaussian3D((int) p[0], p[1]);
			}
		}));
		needs_volume(volume.add(new AbstractAction("Anisotropic diffusion...") {
			public void actionPerformed(ActionEvent e) {
				double[] p = ask("Iterations, time step (0.16 at most), edge strength,"
						+ " edge detecting strength (0..1), coherence enhancement (0..1):", "5 0.1 0.01 0.8 0.5", 5);
				// Ranges checked: at least one iteration, a time step in (0, 0.16], an edge
				// strength of 0 or more, and the last two in [0, 1].
				if (p != null && (p[0] < 1 || p[1] <= 0 || p[1] > 0.16 || p[2] < 0 || p[3] < 0 || p[3] > 1
						|| p[4] < 0 || p[4] > 1))
					YDialogs.notify_user("A parameter is out of its range.");
				else if (p != null)
					MasterControl.get_is().compute_nonlinear_diffusion((int) p[0], p[1], p[2], p[3], p[4]);
			}
		}));
		needs_volume(volume.add(new AbstractAction("Test pattern") {
			public void actionPerformed(ActionEvent e) {
				MasterControl.get_is().compute_clown();
			}
		}));
		add(volume);

		JMenu view = new JMenu("View");
		view.add(new AbstractAction("3D full screen") {
			public void actionPerformed(ActionEvent e) {
				// The layout is rebuilt for full screen before the 3D view is switched.
				MasterControl.get_window().build_layout(true);
				MasterControl.get_v3d().set_full_screen(true);
			}
		});
		view.add(new AbstractAction("Reset 3D rotation") {
			public void actionPerformed(ActionEvent e) {
				MasterControl.get_v3d().reset_view();
			}
		});
		add(view);

		JMenu lights = new JMenu("Lights");
		lights.add(new AbstractAction("New light...") {
			public void actionPerformed(ActionEvent e) {
				YDialogs.light_dialog(null);
			}
		});
		add(lights);
	}

	private static void needs_volume(javax.swing.JMenuItem item) {
		item.putClientProperty(NEEDS_VOLUME, Boolean.TRUE);
	}

	/**
	 * Asks for n numbers; null when cancelled or when they do not parse (the user is told).
	 */
	private static double[] ask(String question, String preset, int n) {
		String s = JOptionPane.showInputDialog(MasterControl.get_window(), question, preset);
		if (s == null)
			return null;
		// Splits on runs of whitespace: "0.5  2 1" gives three numbers; an empty answer gives one
		// empty part, which fails the count check.
		String[] parts = s.trim().split("\\s+");
		try {
			// A wrong count is turned into the same error as a bad number, so both lead to one
			// message.
			if (parts.length != n)
				throw new NumberFormatException();
			double[] d = new double[n];
			for (int i = 0; i < n; i++)
				d[i] = Double.parseDouble(parts[i]);
			return d;
		} catch (NumberFormatException e) {
			YDialogs.notify_user("Please give " + n + " numbers.");
			return null;
		}
	}

	/**
	 * Writes the surface of a segment to a TriaSurf file.
	 */
	private static void export_surface(Segment seg) {
		JFileChooser chooser = new JFileChooser(Settings.get_str_option(YaDiV.class, YaDiV.OPT_DEF_SEG_DIR));
		// Starts in the directory from YaDiV's segment directory option, with the file name preset
		// to the segment's name plus the .surf suffix.
		chooser.setSelectedFile(new File(seg.get_name() + ".surf"));
		JCheckBox jcb_trans = new JCheckBox("apply data transform");
		JCheckBox jcb_normals = new JCheckBox("export normals", true);
		JPanel options = new JPanel();
		options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
		options.add(jcb_trans);
		options.add(jcb_normals);
		chooser.setAccessory(options);
		// The accessory checkboxes are read after the dialog closes, and only when the user
		// approved a file.
		if (chooser.showSaveDialog(MasterControl.get_window()) == JFileChooser.APPROVE_OPTION)
			MasterControl.get_v3d().export_renderer_data(seg, chooser.getSelectedFile().getPath(),
					jcb_trans.isSelected(), jcb_normals.isSelected());
	}
}
