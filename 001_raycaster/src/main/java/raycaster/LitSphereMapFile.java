/*
 * Resolves a lit sphere map path against the resources directory from Settings. A path inside that
 * directory, or one naming an existing file relative to it, becomes a file there whose trimmed
 * path is relative to it. Any other path is kept, and its trimmed path is absolute.
 */
package raycaster;

import java.io.File;

import main.tools.ToolRayCasting;

import settings.Settings;

public class LitSphereMapFile extends File {

	
	public static LitSphereMapFile create(String path)	{
		File resources_dir = new File(get_resources_path());
		
		if(path_is_in_def_dir(path) || path_is_from_def_dir(path)) {
			String file_name = get_file_name_if_in_def_dir(path);
			LitSphereMapFile local_file = new LitSphereMapFile(resources_dir + "/" + file_name);
			local_file._trimmed_path = file_name;
			return local_file;
		} else {
			LitSphereMapFile file = new LitSphereMapFile(path);
			file._trimmed_path = file.getAbsolutePath();
			return file;
		}
	}
	
	public static LitSphereMapFile create(File source)	{
		return LitSphereMapFile.create(source.getAbsolutePath());
	}
	
	private LitSphereMapFile(String path) {
		super(path);
	}
	
	private static String get_resources_path()	{
		File resources_dir = new File(Settings.get_str_option(ToolRayCasting.class, ToolRayCasting.OPT_RESOURCES_DIR));
		return resources_dir.getAbsolutePath();
	}
	
	private static String get_file_name_if_in_def_dir(String path) {
		File file = new File(path);
		String absolute_path = file.getAbsolutePath();
		if (path_is_in_def_dir(absolute_path)) {
			// Only the last name element is kept.
			return file.getName();
		} else if (path_is_from_def_dir(path)) {
			return path;
		} else {
			throw new RuntimeException("Could not resolve path");
		}
	}
	
	private static boolean path_is_in_def_dir(String path) {
		File file = new File(path);
		// Appending the separator stops a sibling directory whose name starts with the same text
		// from matching.
		return file.getAbsolutePath().startsWith(get_resources_path() + File.separator);
	}
	
	private static boolean path_is_from_def_dir(String path) {
		// A relative path counts only if the file exists below the resources directory.
		File file = new File(get_resources_path() + "/" + path);
		return file.exists();
	}
	
	private String _trimmed_path;
	
	public String get_trimmed_path() {
		return _trimmed_path;
	}
}
