package misc.dicom;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories, files named *.dcm or *.dicom, and files with the DICM mark (many DICOM
 * files have no suffix).
 */
public class DicomFileFilter extends FileFilter
{
	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		if (name.endsWith(".dcm") || name.endsWith(".dicom"))
			return true;
		try (DiFileInputStream in = new DiFileInputStream(f)) {
			return in.skip_header();
		}
		catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getDescription()
	{
		return "DICOM files (*.dcm, DICM header)";
	}
}
