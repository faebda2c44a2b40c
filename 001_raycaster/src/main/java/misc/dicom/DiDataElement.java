package misc.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One data element of a DICOM file: tag, value representation (VR) and the raw value bytes.
 * Binary values of big endian files are turned into little endian order when read, so the
 * bytes are always little endian.
 */
public class DiDataElement
{
	// VRs whose explicit header has 2 reserved bytes and a 4-byte length
	private static final List<String> LONG_VRS = Arrays.asList(
		"OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

	private int _group;
	private int _element;
	private int _vr;
	private int _length;
	private byte[] _values;

	public DiDataElement()
	{
	}

	/**
	 * An element as if read from a little endian file; vr packs two chars, e.g. 0x5549 is "UI".
	 */
	public DiDataElement(int group, int element, int vr, byte[] values)
	{
		_group = group;
		_element = element;
		_vr = vr;
		_values = values;
		_length = values.length;
	}

	/**
	 * Reads the next element. The file meta group (0002,xxxx) is always explicit VR little
	 * endian; the rest follows the stream's endianess and VR format. Sequences and other values
	 * of undefined length are consumed whole. An EOFException ends the file.
	 */
	public void read_next(DiFileInputStream is) throws IOException
	{
		int b0 = is.read_byte();
		int b1 = is.read_byte();
		boolean meta = (b0 == 0x02 && b1 == 0x00);
		is._meta_group = meta;
		if (meta)
			is._before_meta_group = false;
		int endianess = meta ? DiFile.ENDIAN_LITTLE : is.get_endianess();
		read(is, b0, b1, endianess, meta || is.get_vr_format() != DiFile.VR_IMPLICIT);
	}

	private void read(DiFileInputStream is, int b0, int b1, int endianess, boolean explicit) throws IOException
	{
		_vr = 0;
		_values = null;
		_group = (endianess == DiFile.ENDIAN_BIG) ? (b0 << 8) | b1 : (b1 << 8) | b0;
		_element = is.read_short(endianess);
		boolean item_tag = (_group == 0xFFFE);
		if (item_tag) {
			// items and delimiters have no VR
			_length = is.read_int(endianess);
		}
		else if (explicit) {
			int c0 = is.read_byte();
			int c1 = is.read_byte();
			if (c0 < 'A' || c0 > 'Z' || c1 < 'A' || c1 > 'Z') {
				// no VR there: the two bytes start a 4-byte length, and the rest is implicit VR
				is.set_vr_format(DiFile.VR_IMPLICIT);
				int c2 = is.read_byte();
				int c3 = is.read_byte();
				_length = (endianess == DiFile.ENDIAN_BIG) ? (c0 << 24) | (c1 << 16) | (c2 << 8) | c3
						: (c3 << 24) | (c2 << 16) | (c1 << 8) | c0;
				_vr = DiDi.get_vr(get_tag());
			}
			else {
				_vr = (c0 << 8) | c1;
				if (LONG_VRS.contains(get_vr_string())) {
					is.read_short(endianess);
					_length = is.read_int(endianess);
				}
				else
					_length = is.read_short(endianess);
			}
		}
		else {
			_length = is.read_int(endianess);
			_vr = DiDi.get_vr(get_tag());
		}

		if (item_tag && _element != 0xE000)
			return; // delimiters carry no value
		if (_length != -1) {
			_values = new byte[_length];
			is.read(_values);
			if (endianess == DiFile.ENDIAN_BIG)
				swap_to_little_endian();
			return;
		}
		// Undefined length: the nested elements up to the item or sequence delimiter. Their
		// values are kept one after another (for encapsulated pixel data: the fragments).
		// Contents of UN are implicit VR little endian.
		boolean un = !item_tag && get_vr_string().equals("UN");
		int end = item_tag ? 0xFFFEE00D : 0xFFFEE0DD;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DiDataElement child = new DiDataElement();
		do {
			child.read(is, is.read_byte(), is.read_byte(), un ? DiFile.ENDIAN_LITTLE : endianess, explicit && !un);
			if (child._values != null)
				out.write(child._values);
		} while (child.get_tag() != end);
		_values = out.toByteArray();
		_length = _values.length;
	}

	private void swap_to_little_endian()
	{
		String vr = get_vr_string();
		int size = 1;
		if (vr.equals("US") || vr.equals("SS") || vr.equals("OW") || vr.equals("AT"))
			size = 2;
		else if (vr.equals("UL") || vr.equals("SL") || vr.equals("FL") || vr.equals("OL") || vr.equals("OF"))
			size = 4;
		else if (vr.equals("FD") || vr.equals("OD"))
			size = 8;
		for (int i = 0; i + size <= _values.length; i += size)
			for (int j = 0; j < size / 2; j++) {
				byte b = _values[i + j];
				_values[i + j] = _values[i + size - 1 - j];
				_values[i + size - 1 - j] = b;
			}
	}

	public int get_tag()
	{
		return (_group << 16) | _element;
	}

	public int get_vr()
	{
		return _vr;
	}

	public String get_vr_string()
	{
		return _vr == 0 ? "UN" : "" + (char) (_vr >> 8) + (char) (_vr & 0xFF);
	}

	public byte[] get_values()
	{
		return _values;
	}

	private int get_unsigned(int pos, int size)
	{
		int v = 0;
		for (int i = size - 1; i >= 0; i--)
			v = (v << 8) | (_values[pos + i] & 0xFF);
		return v;
	}

	/**
	 * The text of the value, without leading and trailing spaces and NULs; binary numbers are
	 * given as decimal text, several values separated by '\'.
	 */
	public String get_value_as_string()
	{
		if (_values == null)
			return "";
		String vr = get_vr_string();
		int size = vr.equals("US") || vr.equals("SS") ? 2 : vr.equals("UL") || vr.equals("SL") || vr.equals("FL") ? 4 : vr.equals("FD") ? 8 : 0;
		if (size == 0)
			return new String(_values, StandardCharsets.ISO_8859_1).replaceAll("^[ \\x00]+|[ \\x00]+$", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + size <= _values.length; i += size) {
			if (i > 0)
				sb.append('\\');
			int v = get_unsigned(i, size);
			if (vr.equals("SS"))
				sb.append((short) v);
			else if (vr.equals("UL"))
				sb.append(v & 0xFFFFFFFFL);
			else if (vr.equals("FL"))
				sb.append(Float.intBitsToFloat(v));
			else if (vr.equals("FD"))
				sb.append(Double.longBitsToDouble(((long) get_unsigned(i + 4, 4) << 32) | (v & 0xFFFFFFFFL)));
			else
				sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * The first value as int; 0 when it cannot be read as a number.
	 */
	public int get_value_as_int()
	{
		String vr = get_vr_string();
		int n = _values == null ? 0 : _values.length;
		try {
			if (vr.equals("US") || (vr.equals("UN") && n == 2))
				return get_unsigned(0, 2);
			if (vr.equals("SS"))
				return (short) get_unsigned(0, 2);
			if (vr.equals("UL") || vr.equals("SL") || (vr.equals("UN") && n == 4))
				return get_unsigned(0, 4);
			return (int) Math.round(Double.parseDouble(get_value_as_string().split("\\\\")[0].trim()));
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The numbers of a multi-valued text (DS, IS); values that do not parse are left out.
	 */
	public double[] get_values_as_doubles()
	{
		ArrayList<Double> list = new ArrayList<Double>();
		for (String s : get_value_as_string().split("\\\\")) {
			try {
				list.add(Double.parseDouble(s.trim()));
			}
			catch (NumberFormatException e) {
			}
		}
		double[] d = new double[list.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = list.get(i);
		return d;
	}

	@Override
	public String toString()
	{
		return String.format("(%04X,%04X) %s %s", _group, _element, get_vr_string(), get_value_as_string());
	}
}
