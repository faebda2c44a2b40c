/*
 * Writes small CT slices with DicomWriter in implicit little endian, explicit little endian and
 * explicit big endian, then reads each back twice: through DiFileInputStream, which skips the
 * header and checks the series, and through DiFile, which parses every element. Each value read is
 * compared with the one write_ct puts in. A second test checks that DicomFileFilter tells a DICOM
 * file from a text file.
 */
package misc.dicom;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

public class DiFileTest {

	/**
	 * The samples run from negative through zero to 2047, the top of the signed 12-bit range the
	 * slices declare.
	 */
	static final short[] PIXELS = { -1024, -1, 0, 1, 40, 2047 };

	@Test
	public void reads_each_transfer_syntax() throws Exception {
		File dir = Files.createTempDirectory("dicom").toFile();
		for (String ts : new String[] { DicomWriter.IMPLICIT_LE, DicomWriter.EXPLICIT_LE, DicomWriter.EXPLICIT_BE }) {
			// Both explicit UIDs are 19 characters long, so they share a file name; each file is
			// written and fully read before the next one replaces it.
			File f = new File(dir, "slice" + ts.length());
			DicomWriter.write_ct(f, ts, "1.2.3.4", 7, 12.5, 3, 2, PIXELS);

			try (DiFileInputStream in = new DiFileInputStream(f)) {
				Assert.assertTrue(in.skip_header());
				// On a matching series UID, quick_check returns the instance number 7; ts as the
				// message names the failing syntax.
				Assert.assertEquals(ts, 7, in.quick_check("1.2.3.4"));
			}
			// A new stream is opened, because the first one has already been read past the header.
			try (DiFileInputStream in = new DiFileInputStream(f)) {
				in.skip_header();
				Assert.assertEquals(DiFileInputStream.DFIS_WRONG_SERIES, in.quick_check("1.2.3.5"));
			}

			DiFile df = new DiFile();
			df.load_from_file(f.getPath());
			Assert.assertEquals(ts, 3, df.get_image_width());
			Assert.assertEquals(2, df.get_image_height());
			Assert.assertEquals(16, df.get_bits_allocated());
			Assert.assertEquals(12, df.get_bits_stored());
			// Tag (0028,0102) holds the high bit, written as 11.
			Assert.assertEquals(11, df.get_data_elements().get(0x00280102).get_value_as_int());
			Assert.assertEquals(-1024, df.get_intercept());
			Assert.assertEquals(1, df.get_slope());
			Assert.assertEquals(40, df.get_window_center());
			Assert.assertEquals(400, df.get_window_width());
			// The file holds "0.5\0.75" and a thickness of 2.5, so the getter gives the second
			// value first and appends the thickness.
			Assert.assertArrayEquals(new double[] { 0.75, 0.5, 2.5 }, df.get_pixel_spacing(), 0);
			Assert.assertEquals(12.5, df.get_image_pos_patient()[2], 0);
			Assert.assertEquals("1.2.3.4", df.get_series_instance_uid());
			Assert.assertEquals("Test^Patient", df.get_data_elements().get(0x00100010).get_value_as_string());
			// the pixel bytes come low byte first, whatever the file's byte order
			byte[] bytes = df.get_data_elements().get(0x7FE00010).get_values();
			Assert.assertEquals(2 * PIXELS.length, bytes.length);
			for (int i = 0; i < PIXELS.length; i++)
				Assert.assertEquals(PIXELS[i], (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8)));
		}
	}

	@Test
	public void filter_knows_dicom_by_its_mark() throws Exception {
		File dir = Files.createTempDirectory("dicom").toFile();
		File dicom = new File(dir, "IM0001");
		DicomWriter.write_ct(dicom, DicomWriter.EXPLICIT_LE, "1.2.3.4", 1, 0, 1, 1, new short[1]);
		File text = new File(dir, "notes.txt");
		try (FileWriter fw = new FileWriter(text)) {
			fw.write("not an image");
		}
		DicomFileFilter filter = new DicomFileFilter();
		Assert.assertTrue(filter.accept(dicom));
		Assert.assertFalse(filter.accept(text));
		// Directories pass the filter as well.
		Assert.assertTrue(filter.accept(dir));
	}
}
