package misc.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

/**
 * One DICOM part 10 file: its data elements by tag, and the image attributes derived from them.
 */
public class DiFile
{
	public static final int ENDIAN_UNKNOWN = 0;
	public static final int ENDIAN_LITTLE = 1;
	public static final int ENDIAN_BIG = 2;
	public static final int VR_UNKNOWN = 0;
	public static final int VR_IMPLICIT = 1;
	public static final int VR_EXPLICIT = 2;

	private static final int VR_US = ('U' << 8) | 'S';
	private static final int VR_CS = ('C' << 8) | 'S';

	private final HashMap<Integer, DiDataElement> _data_elements = new HashMap<Integer, DiDataElement>();
	private int _endianess;
	private int _vr_format;

	public DiFile()
	{
		this(ENDIAN_UNKNOWN, VR_UNKNOWN);
	}

	public DiFile(int endianess, int vr_format)
	{
		_endianess = endianess;
		_vr_format = vr_format;
	}

	/**
	 * Reads all elements of the file. The transfer syntax (0002,0010) decides how the data set
	 * after the meta group is read: implicit VR little endian, explicit VR little endian or
	 * explicit VR big endian. Other syntaxes are read as explicit VR little endian; their
	 * encapsulated pixel data is kept raw.
	 */
	public void load_from_file(String file_name) throws IOException
	{
		DiFileInputStream in = new DiFileInputStream(file_name);
		try {
			if (!in.skip_header())
				throw new IOException("not a DICOM part 10 file: " + file_name);
			in.set_endianess(ENDIAN_LITTLE);
			in.set_vr_format(VR_EXPLICIT);
			for (;;) {
				DiDataElement de = new DiDataElement();
				try {
					de.read_next(in);
				}
				catch (EOFException e) {
					break;
				}
				_data_elements.put(de.get_tag(), de);
				if (de.get_tag() == 0x00020010) {
					String ts = de.get_value_as_string();
					in.set_vr_format(ts.equals("1.2.840.10008.1.2") ? VR_IMPLICIT : VR_EXPLICIT);
					in.set_endianess(ts.equals("1.2.840.10008.1.2.2") ? ENDIAN_BIG : ENDIAN_LITTLE);
				}
			}
		}
		finally {
			in.close();
		}
		_endianess = in.get_endianess();
		_vr_format = in.get_vr_format();
	}

	public HashMap<Integer, DiDataElement> get_data_elements()
	{
		return _data_elements;
	}

	private int get_int(int tag, int def)
	{
		DiDataElement de = _data_elements.get(tag);
		return de == null ? def : de.get_value_as_int();
	}

	private double[] get_doubles(int tag, int n, double[] def)
	{
		DiDataElement de = _data_elements.get(tag);
		double[] d = de == null ? null : de.get_values_as_doubles();
		return d == null || d.length < n ? def : d;
	}

	private String get_string(int tag)
	{
		DiDataElement de = _data_elements.get(tag);
		return de == null ? null : de.get_value_as_string();
	}

	public int get_image_width()
	{
		return get_int(0x00280011, 0);
	}

	public int get_image_height()
	{
		return get_int(0x00280010, 0);
	}

	public int get_bits_allocated()
	{
		return get_int(0x00280100, 0);
	}

	public int get_bits_stored()
	{
		return get_int(0x00280101, get_bits_allocated());
	}

	public int get_intercept()
	{
		return get_int(0x00281052, 0);
	}

	/**
	 * Never 0, since callers divide by it.
	 */
	public int get_slope()
	{
		int slope = get_int(0x00281053, 1);
		return slope == 0 ? 1 : slope;
	}

	/**
	 * The first given center; without one the middle of the stored range (rescaled), for signed
	 * data the intercept.
	 */
	public int get_window_center()
	{
		boolean signed = get_int(0x00280103, 0) == 1;
		int def = get_intercept() + (signed ? 0 : get_slope() * (1 << (get_bits_stored() - 1)));
		return get_int(0x00281050, def);
	}

	public int get_window_width()
	{
		return get_int(0x00281051, get_slope() * (1 << get_bits_stored()));
	}

	/**
	 * Row and column direction cosines.
	 */
	public double[][] get_image_orientation_patient()
	{
		double[] d = get_doubles(0x00200037, 6, new double[] { 1, 0, 0, 0, 1, 0 });
		return new double[][] { { d[0], d[1], d[2] }, { d[3], d[4], d[5] } };
	}

	public double[] get_image_pos_patient()
	{
		double[] d = get_doubles(0x00200032, 3, new double[] { 0, 0, 0 });
		return new double[] { d[0], d[1], d[2] };
	}

	/**
	 * x spacing, y spacing, slice thickness. Pixel Spacing (0028,0030) gives the row spacing
	 * (y) first.
	 */
	public double[] get_pixel_spacing()
	{
		double[] d = get_doubles(0x00280030, 2, new double[] { 1, 1 });
		double[] t = get_doubles(0x00180050, 1, new double[] { 1 });
		return new double[] { d[1], d[0], t[0] };
	}

	public int get_endianess()
	{
		return _endianess;
	}

	public String get_study_instance_uid()
	{
		return get_string(0x0020000D);
	}

	public String get_series_instance_uid()
	{
		return get_string(0x0020000E);
	}

	private void put(int tag, int vr, byte[] values)
	{
		_data_elements.put(tag, new DiDataElement(tag >>> 16, tag & 0xFFFF, vr, values));
	}

	private void put_us(int tag, int value)
	{
		put(tag, VR_US, new byte[] { (byte) value, (byte) (value >> 8) });
	}

	/**
	 * Makes the image elements of an imported picture: an unsigned grey image of w x h pixels
	 * with bytes_per_pixel bytes each.
	 */
	public void set_pixel_data(int w, int h, int[] pixels, int bytes_per_pixel)
	{
		put_us(0x00280010, h);
		put_us(0x00280011, w);
		put_us(0x00280100, 8 * bytes_per_pixel);
		put_us(0x00280101, 8 * bytes_per_pixel);
		put_us(0x00280102, 8 * bytes_per_pixel - 1);
		put_us(0x00280103, 0);
		put_us(0x00280002, 1);
		put(0x00280004, VR_CS, "MONOCHROME2 ".getBytes());
		byte[] data = new byte[w * h * bytes_per_pixel];
		for (int i = 0; i < w * h; i++)
			for (int j = 0; j < bytes_per_pixel; j++)
				data[i * bytes_per_pixel + j] = (byte) (pixels[i] >> (8 * j));
		put(0x7FE00010, bytes_per_pixel == 1 ? ('O' << 8) | 'B' : ('O' << 8) | 'W', data);
	}
}
