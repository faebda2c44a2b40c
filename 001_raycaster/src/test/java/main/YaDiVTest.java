/*
 * Starts the main class in a separate headless JVM with the test's class path and the -exit
 * argument, and expects exit status 1.
 */
package main;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class YaDiVTest {

	@Test
	public void exit_argument_ends_with_status_1() throws Exception {
		// The child's output goes to the test's console through inheritIO, and waitFor blocks
		// until the child ends.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "main.YaDiV", "-exit").inheritIO().start();
		Assert.assertEquals(1, p.waitFor());
	}
}
