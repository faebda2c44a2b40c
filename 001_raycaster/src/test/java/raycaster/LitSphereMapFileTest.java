/*
 * Checks LitSphereMapFile.create on five forms of path. Before each test, the resources option of
 * ToolRayCasting is registered with RESOURCES_DIR. The three paths naming resources/sphere1.png,
 * given as absolute path, relative path or bare file name, must yield that file with the bare name
 * as trimmed path. The two paths under a directory that does not exist must keep their absolute
 * path as trimmed path.
 */
package raycaster;

import java.io.File;

import junit.framework.Assert;

import main.tools.ToolRayCasting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import settings.Settings;

public class LitSphereMapFileTest {

  private final String RESOURCE_FILE_NAME = "sphere1.png",
			RESOURCES_DIR = "resources",
			NON_RESOURCES_DIR = "anywhere/and/does/not/exist";
	
	private final File RESOURCES_FILE = 
		new File(RESOURCES_DIR + "/" + RESOURCE_FILE_NAME);
	private final File NON_RESOURCES_FILE = 
		new File(NON_RESOURCES_DIR + "/" + RESOURCE_FILE_NAME);
	
	private String path;
	private LitSphereMapFile testFile;
	
	@Before
	public void setUp()	{
		registerResourcesDirSetting();
	}
	
	@After
	public void tearDown()	{
		path = null;
		testFile = null;
	}
	
	private void registerResourcesDirSetting() {
		// Registered again before every test, so each test starts from the same setting.
		Settings.register_str_opt(ToolRayCasting.class, 
				"resources directory", "", RESOURCES_DIR);
	}

	@Test
	public void testResourcesFileWithAbsolutePath() {
		givenAbsolutePathFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}

	private void whenCreateLsmFile() {
		testFile = LitSphereMapFile.create(path);
	}

	private void givenAbsolutePathFromResourcesFile()	{
		path = RESOURCES_FILE.getAbsolutePath();
	}

	private void thenNameAndPathsShouldEqualResourcesFile()	{
		Assert.assertEquals(RESOURCE_FILE_NAME, testFile.getName());
		Assert.assertEquals(RESOURCE_FILE_NAME, testFile.get_trimmed_path());
		// Both the expected path and the resources directory are resolved against the working
		// directory, so the two sides agree.
		Assert.assertEquals(RESOURCES_FILE.getAbsolutePath(), testFile.getAbsolutePath());
	}
	
	@Test
	public void testResourcesFileWithRelativePath() {
		givenRelativePathFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}

	private void givenRelativePathFromResourcesFile()	{
		path = RESOURCES_DIR + "/" + RESOURCE_FILE_NAME;
	}
	
	@Test
	public void testResourcesFileWithFileName() {
		givenFileNameFromResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualResourcesFile();
	}

	private void givenFileNameFromResourcesFile()	{
		path = RESOURCE_FILE_NAME;
	}

	@Test
	public void testNonResourcesFileWithAbsolutePath() {
		// An absolute path outside resources matches neither check, so create keeps the path as
		// given.
		givenAbsolutePathFromNonResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualNonResourcesFile();
	}

	private void givenAbsolutePathFromNonResourcesFile()	{
		path = NON_RESOURCES_FILE.getAbsolutePath();
	}
	
	private void thenNameAndPathsShouldEqualNonResourcesFile()	{
		Assert.assertEquals(RESOURCE_FILE_NAME, testFile.getName());
		// Here the trimmed path is the full absolute path, not the bare name.
		Assert.assertEquals(NON_RESOURCES_FILE.getAbsolutePath(), testFile.get_trimmed_path());
		Assert.assertEquals(NON_RESOURCES_FILE.getAbsolutePath(), testFile.getAbsolutePath());
	}

	@Test
	public void testNonResourcesFileWithRelativePath() {
		givenRelativePathFromNonResourcesFile();
		whenCreateLsmFile();
		thenNameAndPathsShouldEqualNonResourcesFile();
	}

	private void givenRelativePathFromNonResourcesFile()	{
		path = NON_RESOURCES_DIR + "/" + RESOURCE_FILE_NAME;
	}

}
