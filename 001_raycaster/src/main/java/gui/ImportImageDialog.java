/*
 * Modal dialog that gathers the picture files to import, the x, y and z spacing and an optional
 * circular crop with a border, then hands them to the image stack's import_images. The chooser and
 * the text fields are laid out by ValnoRix.make_grid from an HTML-like table. ok validates the
 * input and either reports a problem and keeps the dialog open, or closes it and starts the
 * import.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import valnorix.ValnoRix;

import main.MasterControl;
import main.YDialogs;

/**
 * Modal dialog that imports pictures (PNG, JPEG, ...) as an 8-bit volume, one picture a slice:
 * the files, the voxel spacing, and an optional circular crop with a border.
 */
@SuppressWarnings("serial")
public class ImportImageDialog extends JDialog {

	private final JFileChooser _chooser;
	private final JTextField _jtf_sp_x = new JTextField("1.0", 6);
	private final JTextField _jtf_sp_y = new JTextField("1.0", 6);
	private final JTextField _jtf_sp_z = new JTextField("1.0", 6);
	private final JCheckBox _jcb_crop = new JCheckBox("crop to a circle, border:");
	private final JTextField _jtf_border = new JTextField("0", 4);

	public ImportImageDialog(String dir) {
		super(MasterControl.get_window(), "Import images", true);
		// A dir that is not an existing directory leaves the chooser at its default directory.
		_chooser = new JFileChooser(new File(dir).isDirectory() ? dir : null);
		_chooser.setMultiSelectionEnabled(true);
		_chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The filter lists the file suffixes that ImageIO has readers for.
		_chooser.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
		// The chooser's own buttons are hidden; the dialog's Ok and Cancel buttons act instead,
		// and ok reads the chooser's selection directly.
		_chooser.setControlButtonsAreShown(false);

		JButton jb_ok = new JButton("Ok");
		jb_ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JButton jb_cancel = new JButton("Cancel");
		jb_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Keys must match the ::name:: placeholders of the table below, which place each component
		// in the grid.
		HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
		obj_map.put("chooser", _chooser);
		obj_map.put("sp_x", _jtf_sp_x);
		obj_map.put("sp_y", _jtf_sp_y);
		obj_map.put("sp_z", _jtf_sp_z);
		obj_map.put("crop", _jcb_crop);
		obj_map.put("border", _jtf_border);
		obj_map.put("ok", jb_ok);
		obj_map.put("cancel", jb_cancel);
		ValnoRix.make_grid(this, "<table width='100%' cellpadding='2' margin='10' border='0'>"
				+ "<tr><td colspan='7' fill='both'>::chooser::</td></tr>"
				+ "<tr><td>Spacing x:</td><td>::sp_x::</td><td>y:</td><td>::sp_y::</td><td>z:</td><td>::sp_z::</td><td> </td></tr>"
				+ "<tr><td colspan='3' anchor='west'>::crop::</td><td>::border::</td><td> </td><td>::ok::</td><td>::cancel::</td></tr>"
				+ "</table>", obj_map);
		pack();
		setLocationRelativeTo(MasterControl.get_window());
	}

	private void ok() {
		File[] files = _chooser.getSelectedFiles();
		double sp_x, sp_y, sp_z;
		int border;
		try {
			sp_x = Double.parseDouble(_jtf_sp_x.getText().trim());
			sp_y = Double.parseDouble(_jtf_sp_y.getText().trim());
			sp_z = Double.parseDouble(_jtf_sp_z.getText().trim());
			border = Integer.parseInt(_jtf_border.getText().trim());
		} catch (NumberFormatException e) {
			YDialogs.notify_user("The spacings and the border must be numbers.");
			return;
		}
		// Checked only after all four fields parse; a border of 0 is allowed.
		if (sp_x <= 0 || sp_y <= 0 || sp_z <= 0 || border < 0) {
			YDialogs.notify_user("The spacings must be greater than 0, the border 0 or more.");
			return;
		}
		if (files.length == 0) {
			YDialogs.notify_user("Please choose the pictures to import.");
			return;
		}
		// Closed before import_images is called, so the dialog is gone before the import begins.
		dispose();
		MasterControl.get_is().import_images(files, sp_x, sp_y, sp_z, _jcb_crop.isSelected(), border);
	}
}
