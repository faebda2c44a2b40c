/*
 * Reads a DICOM file as a byte stream, counting the bytes consumed and decoding 16- and 32-bit
 * integers in either byte order. skip_header is meant to run first, jumping past the 128-byte
 * preamble and checking the "DICM" marker; quick_check then pulls data elements through
 * DiDataElement.read_next on this stream. The endianness and VR format held here are set by
 * quick_check from the transfer syntax and exposed through accessors.
 */
package misc.dicom;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DiFileInputStream extends FileInputStream
{

	/**
	 * Negative quick_check results for a series mismatch, a scout image, or a scan that ended
	 * without an instance number.
	 */
	public static int DFIS_WRONG_SERIES = -1;
	public static int DFIS_SCOUT_IMAGE = -2;
	public static int DFIS_NO_IMAGE_NUMBER = -3;

	/**
	 * Counts bytes consumed through read(byte[]) and read_byte; the inherited read() and skip
	 * leave it unchanged.
	 */
	private int _location = 0;
	private int _endianess = DiFile.ENDIAN_UNKNOWN;
	private int _vr_format = DiFile.VR_UNKNOWN;
	public boolean _meta_group = false;
	public boolean _before_meta_group = true;

	public DiFileInputStream(String fname) throws IOException
	{
		super(fname);
	}

	public DiFileInputStream(File file) throws IOException
	{
		super(file);
	}

	public final int read(byte b[]) throws IOException
	{
		int len = super.read(b);
		// A short read counts as end of file, so one call must fill the array.
		if (len != b.length) {
			throw new EOFException();
		}
		_location += len;
		return len;
	}

	/**
	 * Read a single byte from stream. If the stream finishes prematurely, EOFException is thrown
	 * @return
	 * @throws IOException
	 */
	public final int read_byte() throws IOException
	{
		int b = read();
		if (b == -1) {
			throw new EOFException();
		}
		_location++;
		return b;
	}

	public final int read_short(int endianess) throws IOException
	{
		int b0 = read_byte();
		int b1 = read_byte();

		int result;
		if (b0 == -1 || b1 == -1) {
			result = -1;
		}
		else {
			// Any value other than ENDIAN_BIG means little endian: bytes 0x34 then 0x12 give
			// 0x1234, or 0x3412 in big endian.
			if (endianess != DiFile.ENDIAN_BIG)
				result = (b1 << 8) | (b0);
			else
				result = (b0 << 8) | (b1);
		}

		return result;
	}

	public final int read_int(int endianess) throws IOException
	{
		int b0 = read_byte();
		int b1 = read_byte();
		int b2 = read_byte();
		int b3 = read_byte();

		int result;
		if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1) {
			result = -1;
		}
		else {
			// Bytes 01 02 03 04 give 0x04030201 in little endian; a top byte of 0x80 or more
			// yields a negative int.
			if (endianess != DiFile.ENDIAN_BIG)
				result = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0);
			else
				result = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3);
		}

		return result;
	}

	public final boolean skip_header() throws IOException
	{
		byte dicm[] = new byte[4];
		skip(128);
		if (read(dicm) < 0) {
			return false;
		}
		// skip bypasses the counter, so the offset is set to the 128 preamble bytes plus the four
		// marker bytes.
		_location = 132;
		if ((char) dicm[0] != 'D' ||
		(char) dicm[1] != 'I' ||
			(char) dicm[2] != 'C' ||
				(char) dicm[3] != 'M') {
			return false;
		}
		else {
			return true;
		}
	}

	public final int quick_check(String series_uid) throws Exception
	{
		DiDataElement de = new DiDataElement();
		_vr_format = DiFile.VR_EXPLICIT;
		_endianess = DiFile.ENDIAN_LITTLE;
		boolean exception_occured = false;
		boolean in_sequence = false;

		do {
			try {
				de.read_next(this);
			}
			catch (Exception ex) {
				System.err.println("DiFileInputStream::quick_check failed:" + ex);
				exception_occured = true;
			}

			// Tags pack the group in the upper 16 bits and the element in the lower;
			// ORIGINAL\PRIMARY\SCOUT splits on backslashes to give SCOUT as its third part.
			if (de.get_tag() == 0x80008) {
				String image_type = de.get_value_as_string();
				String split[] = image_type.split("\\\\");
				if (split.length > 2 && split[2].equals("SCOUT")) {
					return DFIS_SCOUT_IMAGE;
				}
			}
			else if (de.get_tag() == 0x20010) {
				if (de.get_value_as_string().equals("1.2.840.10008.1.2")) {
					_vr_format = DiFile.VR_IMPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				}
				else if (de.get_value_as_string().equals("1.2.840.10008.1.2.1")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_LITTLE;
				}
				else if (de.get_value_as_string().equals("1.2.840.10008.1.2.2")) {
					_vr_format = DiFile.VR_EXPLICIT;
					_endianess = DiFile.ENDIAN_BIG;
				}
				else {
					// An unrecognised UID keeps the VR format and endianness already in use.
					System.err.println("DiFileInputStream::quick_check Warning: Unknown Transfer Syntax UID. Endianess & VR format will be guessed.");
				}
			}
			else if (de.get_tag() == 0x20000e) {
				if (series_uid.equals(de.get_value_as_string()) == false) {
					return DFIS_WRONG_SERIES;
				}
			}
			else if (de.get_tag() == 0xfffee000) // SQ item
			{
				// Inside a sequence item, numerically larger tags do not end the scan.
				in_sequence = true;
			}
			else if (de.get_tag() == 0xfffee0dd) // SQ delim
			{
				in_sequence = false;
			}

		} while (exception_occured == false && (in_sequence || de.get_tag() < 0x0200013));

		// The scan stops at a read failure or at the first top-level tag at or past (0020,0013);
		// only an exact match gives the instance number.
		if (de.get_tag() != 0x200013) {
			return DFIS_NO_IMAGE_NUMBER;
		}
		else {
			return de.get_value_as_int();
		}

	}


	public final int get_location()
	{
		return _location;
	}
	public final int get_endianess()
	{
		return _endianess;
	}
	public final void set_endianess(int endianess)
	{
		_endianess = endianess;
	}
	public final int get_vr_format()
	{
		return _vr_format;
	}
	public final void set_vr_format(int vr_format)
	{
		_vr_format = vr_format;
	}
}
