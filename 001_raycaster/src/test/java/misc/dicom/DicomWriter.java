package misc.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small DICOM part 10 files for the tests: preamble, DICM, the file meta group
 * (explicit VR little endian), then the data set in the given transfer syntax.
 */
public class DicomWriter {

	public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	private boolean _implicit = false;
	private boolean _big = false;

	private void num(long v, int bytes) {
		for (int i = 0; i < bytes; i++)
			_out.write((int) (v >> (8 * (_big ? bytes - 1 - i : i))));
	}

	private void header(int tag, String vr, long length) {
		num(tag >>> 16, 2);
		num(tag & 0xFFFF, 2);
		if (_implicit || (tag >>> 16) == 0xFFFE)
			num(length, 4);
		else {
			_out.write(vr.charAt(0));
			_out.write(vr.charAt(1));
			if ("OB OW SQ UN UT".contains(vr)) {
				num(0, 2);
				num(length, 4);
			} else
				num(length, 2);
		}
	}

	public void element(int tag, String vr, byte[] value) {
		header(tag, vr, value.length);
		_out.write(value, 0, value.length);
	}

	public void text(int tag, String vr, String s) {
		if (s.length() % 2 == 1)
			s += vr.equals("UI") ? "\0" : " ";
		element(tag, vr, s.getBytes());
	}

	public void us(int tag, int v) {
		header(tag, "US", 2);
		num(v, 2);
	}

	public void words(int tag, short[] v) {
		header(tag, "OW", 2 * v.length);
		for (short s : v)
			num(s, 2);
	}

	/** A sequence of undefined length with one item of undefined length holding one UID. */
	public void undefined_sequence(int tag, String uid) {
		header(tag, "SQ", 0xFFFFFFFFL);
		header(0xFFFEE000, null, 0xFFFFFFFFL);
		text(0x00081155, "UI", uid);
		header(0xFFFEE00D, null, 0);
		header(0xFFFEE0DD, null, 0);
	}

	/** A sequence of defined length with one item of defined length holding one UID. */
	public void defined_sequence(int tag, String uid) {
		int item = 8 + uid.length() + uid.length() % 2;
		header(tag, "SQ", 8 + item);
		header(0xFFFEE000, null, item);
		text(0x00081155, "UI", uid);
	}

	public void start_data_set(String transfer_syntax) {
		_implicit = transfer_syntax.equals(IMPLICIT_LE);
		_big = transfer_syntax.equals(EXPLICIT_BE);
	}

	public void write(File f) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(new byte[128]);
			fos.write("DICM".getBytes());
			_out.writeTo(fos);
		}
	}

	/**
	 * A signed 12-bit CT slice of w x h pixels (rows first), 0.75 x 0.5 mm pixels, 2.5 mm
	 * thick, at height z, with rescale intercept -1024 and window 40/400, and two sequences
	 * before the image tags.
	 */
	public static void write_ct(File f, String transfer_syntax, String series_uid, int instance,
			double z, int w, int h, short[] pixels) throws IOException {
		DicomWriter dw = new DicomWriter();
		dw.element(0x00020001, "OB", new byte[] { 0, 1 });
		dw.text(0x00020002, "UI", "1.2.840.10008.5.1.4.1.1.2");
		dw.text(0x00020003, "UI", series_uid + "." + instance);
		dw.text(0x00020010, "UI", transfer_syntax);
		dw.start_data_set(transfer_syntax);
		dw.text(0x00080008, "CS", "ORIGINAL\\PRIMARY\\AXIAL");
		dw.text(0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.2");
		dw.undefined_sequence(0x00081140, "1.2.3.99");
		dw.defined_sequence(0x00082112, "1.2.3.98");
		dw.text(0x00100010, "PN", "Test^Patient");
		dw.text(0x00180050, "DS", "2.5");
		dw.text(0x0020000D, "UI", "1.2.3");
		dw.text(0x0020000E, "UI", series_uid);
		dw.text(0x00200013, "IS", "" + instance);
		dw.text(0x00200032, "DS", "0\\0\\" + z);
		dw.text(0x00200037, "DS", "1\\0\\0\\0\\1\\0");
		dw.us(0x00280002, 1);
		dw.text(0x00280004, "CS", "MONOCHROME2");
		dw.us(0x00280010, h);
		dw.us(0x00280011, w);
		dw.text(0x00280030, "DS", "0.5\\0.75");
		dw.us(0x00280100, 16);
		dw.us(0x00280101, 12);
		dw.us(0x00280102, 11);
		dw.us(0x00280103, 1);
		dw.text(0x00281050, "DS", "40");
		dw.text(0x00281051, "DS", "400");
		dw.text(0x00281052, "DS", "-1024");
		dw.text(0x00281053, "DS", "1");
		dw.words(0x7FE00010, pixels);
		dw.write(f);
	}
}
