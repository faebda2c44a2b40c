/*
 * Static helpers for strings and numbers: building a key not yet in a map, shortening and
 * splitting file paths on '/' or '\\', and comparing a double with an int.
 */
package misc;

import java.util.Map;

public class Helper {
	
	private Helper() {};
	
	/**
	 * Takes a key and finds a new key, which does not already exist in a Map.
	 * 
	 * @param t Key
	 * @param strings Map with key/value pairs
	 * @return unique key
	 */
	public static String get_unique_key(String t, Map<String, ?> strings) {
		String unique_key;
		
		// Numbering starts at 1 even when t itself is free: with "Seg 1" taken, "Seg" yields "Seg
		// 2".
		int seg_num = 0;
		do {
			seg_num += 1;
			unique_key = t + " " + seg_num;
		} while(strings.containsKey(unique_key));
		
		return unique_key;
	}
	
	public static String truncate_file_name(String file_name, int max_length) {
		if(file_name.length() > max_length) {
			boolean use_slash = file_name.indexOf('/') != -1;
			String[] split;
			// Paths containing any '/' are split on it, and all others are split on backslash.
			if(use_slash) split = file_name.split("/");
			else split = file_name.split("\\\\");
			String trunc;
			if(split.length > 3) {
				// For an absolute '/' path split[0] is empty, so "/home/u/a/b/f.txt" becomes
				// "/home/u/.../f.txt". The result may still exceed max_length.
				if(use_slash)
					trunc = "/" + split[1] + "/" + split[2] + "/.../" + split[split.length-1];
				else
					trunc = split[0] + "\\" + split[1] + "\\...\\" + split[split.length-1];
			} else
				trunc = split[split.length-1];
			return trunc;
		} else return file_name;
	}
	
	/**
	 * Returns the larger value and rounds the double only when it wins: my_max(2.6, 2) gives 3.
	 */
	public static int my_max(double d_value, int i_value) {
		if(d_value < i_value)
			return i_value;
		else
			return (int) Math.round(d_value);
	}
	
	public static int my_min(double d_value, int i_value) {
		if(d_value > i_value)
			return i_value;
		else
			return (int) Math.round(d_value);
	}

	public static String get_last_dir(String file_name) {
		boolean use_slash = file_name.indexOf('/') != -1;
		String[] split;
		if(use_slash)
			split = file_name.split("/");
		else 
			split = file_name.split("\\\\");		
		// String.split drops trailing empty parts, so "a/b/" gives "b".
		return split[split.length - 1];
	}
}
