package misc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileToStringReader {

	private FileToStringReader() {}

	/**
	 * Returns the whole file as text; on an error it is reported and "" returned.
	 */
	public static String read_file(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("could not read " + path + ": " + e);
			return "";
		}
	}
}
