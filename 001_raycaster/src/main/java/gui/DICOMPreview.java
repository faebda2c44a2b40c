/*
 * Shows a grey-scale thumbnail of the file selected in a file chooser. The constructor registers
 * the component as a property listener of the chooser. Each change of the selected file makes
 * propertyChange decode the file through preview into _img. paintComponent then scales that image
 * into the component, or prints a notice when _img is null; decoding and drawing share only _img.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import misc.dicom.DiDataElement;
import misc.dicom.DiFile;

/**
 * Preview of the DICOM file chosen in a file chooser, in its grey window.
 */
@SuppressWarnings("serial")
public class DICOMPreview extends JComponent implements PropertyChangeListener {

	private BufferedImage _img = null;

	public DICOMPreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(150, 150));
		chooser.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()))
			return;
		File f = (File) e.getNewValue();
		// Cleared first, so a file that fails to decode shows the notice instead of the previous
		// picture; any exception from preview also leaves it null.
		_img = null;
		try {
			if (f != null && f.isFile())
				_img = preview(f);
		} catch (Exception ex) {
			// no preview for files that are no DICOM images
		}
		repaint();
	}

	private static BufferedImage preview(File f) throws Exception {
		DiFile df = new DiFile();
		df.load_from_file(f.getPath());
		int w = df.get_image_width(), h = df.get_image_height(), bytes = df.get_bits_allocated() / 8;
		DiDataElement pixel_data = df.get_data_elements().get(0x7FE00010);
		// Gives up when there are fewer pixel bytes than width times height times bytes per pixel,
		// with the product computed in long.
		if (pixel_data == null || w <= 0 || h <= 0 || bytes < 1 || (long) w * h * bytes > pixel_data.get_values().length)
			return null;
		byte[] p = pixel_data.get_values();
		DiDataElement de = df.get_data_elements().get(0x00280102);
		int high_bit = de == null ? df.get_bits_stored() - 1 : de.get_value_as_int();
		de = df.get_data_elements().get(0x00280103);
		boolean signed = de != null && de.get_value_as_int() == 1;
		// Pixels are read little-endian, shifted down so the stored bits sit at bit 0, then
		// masked. Example: 2 bytes, 12 bits stored and high bit 11 give shift 0 and mask 0xFFF; if
		// signed, a raw 0xFFF has bit 11 set and becomes 0xFFF - 4096 = -1.
		int shift = high_bit - (df.get_bits_stored() - 1);
		int mask = (1 << df.get_bits_stored()) - 1;
		double lo = df.get_window_center() - df.get_window_width() / 2.0;
		double width = Math.max(df.get_window_width(), 1);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++) {
			int v = 0;
			for (int j = 0; j < bytes; j++)
				v |= (p[i * bytes + j] & 0xFF) << (8 * j);
			v = (v >> shift) & mask;
			if (signed && (v & (1 << (df.get_bits_stored() - 1))) != 0)
				v -= 1 << df.get_bits_stored();
			double rescaled = v * df.get_slope() + df.get_intercept();
			// Maps the rescaled value linearly from the window [lo, lo + width] to 0..255 and
			// clamps it: center 40 and width 400 give lo -160, so 40 becomes 200 * 255 / 400 =
			// 127.
			int grey = (int) Math.max(0, Math.min(255, (rescaled - lo) * 255 / width));
			// Multiplying by 0x010101 copies the grey level into red, green and blue.
			img.setRGB(i % w, i / w, grey * 0x010101);
		}
		return img;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.darkGray);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (_img == null) {
			g.setColor(Color.lightGray);
			g.drawString("no preview", 10, getHeight() / 2);
			return;
		}
		double scale = Math.min((double) getWidth() / _img.getWidth(), (double) getHeight() / _img.getHeight());
		int w = (int) (_img.getWidth() * scale), h = (int) (_img.getHeight() * scale);
		g.drawImage(_img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}
