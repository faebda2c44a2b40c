package misc.dicom;

import java.util.HashMap;

/**
 * DICOM dictionary: the value representations of the tags the program reads (needed for
 * implicit VR files) and the names of the SOP classes.
 */
public final class DiDi
{
	private static final HashMap<Integer, String> _vrs = new HashMap<Integer, String>();
	private static final HashMap<String, String> _sop_names = new HashMap<String, String>();

	private static void vr(String vr, int... tags)
	{
		for (int tag : tags)
			_vrs.put(tag, vr);
	}

	static {
		vr("OB", 0x00020001);
		vr("UI", 0x00020002, 0x00020003, 0x00020010, 0x00020012, 0x00080016, 0x00080018,
			0x0020000D, 0x0020000E);
		vr("SH", 0x00020013);
		vr("CS", 0x00080008, 0x00185100, 0x00280004);
		vr("DA", 0x00080020);
		vr("PN", 0x00100010);
		vr("DS", 0x00180050, 0x00200032, 0x00200037, 0x00280030, 0x00281050, 0x00281051,
			0x00281052, 0x00281053);
		vr("IS", 0x00200013);
		vr("US", 0x00280002, 0x00280010, 0x00280011, 0x00280100, 0x00280101, 0x00280102,
			0x00280103, 0x00280120);
		vr("SQ", 0x00081140, 0x00283000);
		vr("OW", 0x7FE00010);

		String s = "1.2.840.10008.5.1.4.1.1.";
		_sop_names.put(s + "1", "CR Image Storage");
		_sop_names.put(s + "1.1", "Digital X-Ray Image Storage");
		_sop_names.put(s + "2", "CT Image Storage");
		_sop_names.put(s + "2.1", "Enhanced CT Image Storage");
		_sop_names.put(s + "4", "MR Image Storage");
		_sop_names.put(s + "4.1", "Enhanced MR Image Storage");
		_sop_names.put(s + "6.1", "Ultrasound Image Storage");
		_sop_names.put(s + "7", "Secondary Capture Image Storage");
		_sop_names.put(s + "12.1", "X-Ray Angiographic Image Storage");
		_sop_names.put(s + "20", "Nuclear Medicine Image Storage");
		_sop_names.put(s + "128", "PET Image Storage");
		_sop_names.put("1.2.840.10008.1.3.10", "Media Storage Directory Storage");
	}

	private DiDi()
	{
	}

	/**
	 * The VR packed as two chars, or 0 when the tag is not in the dictionary. Group lengths
	 * (gggg,0000) are UL.
	 */
	public static int get_vr(int tag)
	{
		String vr = (tag & 0xFFFF) == 0 ? "UL" : _vrs.get(tag);
		return vr == null ? 0 : (vr.charAt(0) << 8) | vr.charAt(1);
	}

	public static String get_sop_media_descr(String sop_class_uid)
	{
		String name = sop_class_uid == null ? null : _sop_names.get(sop_class_uid);
		return name == null ? "unknown" : name;
	}
}
