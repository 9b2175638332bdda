/*
 * Tests CommandLinePackager.main from end to end. Each run writes three small files whose content
 * is their own name, plus a deploy.xml descriptor that points at them, then calls main with the
 * descriptor's path and captures what it prints. The success test checks that each resource lands
 * under DEPLOYMENT_DIR at its DEST_FILES path, that the archive is copied into CLASSES_DIR, and
 * that install.properties records the descriptor's attributes. The failure test names a source
 * that does not exist and checks that no install.properties is written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLinePackagerTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * sources becomes SOURCE_FILES, a comma list paired by position with DEST_FILES
	 * conf/a.conf,html/b.html. The method returns everything main printed to standard output.
	 */
	private String run(String sources) throws Exception
	{
		String d = dir.getRoot().getPath();
		for (String f : new String[] {"a.conf", "b.html", "mod.jar"})
		{
			// Each file holds its own name as content, so after copying the tests can tell which
			// source reached which destination.
			Files.write(new File(d, f).toPath(), f.getBytes());
		}
		File xml = new File(d, "deploy.xml");
		Files.write(xml.toPath(), ("<PACKAGER>\n<DEPLOYMENT_INFO DEPLOYMENT_DIR=\"" + d + "/home\" CLASSES_DIR=\"classes\""
			+ " MAIN_CLASS=\"com.x.Main\" CLASS_TYPE=\"PANEL\" PANEL_KEY=\"Mod\" ARCHIVES=\"" + d + "/mod.jar\" PARAMETERS=\"-a 1\">\n"
			+ "<RESOURCE_INFO SOURCE_FILES=\"" + sources + "\" DEST_FILES=\"conf/a.conf,html/b.html\"/>\n"
			+ "<DEVICE_INFO TYPE=\"router\"/>\n</DEPLOYMENT_INFO>\n</PACKAGER>\n").getBytes());
		// The old stream is restored in finally, so a main that throws does not leave later tests
		// printing into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try
		{
			CommandLinePackager.main(new String[] {xml.getPath()});
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void installsResourcesArchiveAndDetails() throws Exception
	{
		String d = dir.getRoot().getPath();
		assertTrue(run(d + "/a.conf," + d + "/b.html").startsWith("Successfully Installed"));
		assertEquals("b.html", new String(Files.readAllBytes(new File(d, "home/html/b.html").toPath())));
		assertEquals("a.conf", new String(Files.readAllBytes(new File(d, "home/conf/a.conf").toPath())));
		assertEquals("mod.jar", new String(Files.readAllBytes(new File(d, "home/classes/mod.jar").toPath())));
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(d, "home/install.properties"));
		p.load(in);
		in.close();
		// The six properties are joined with | and checked in one assertion. DEVICE_TYPE comes
		// from DEVICE_INFO TYPE. ARCHIVES keeps only the file name mod.jar, although the
		// descriptor gives its full path.
		assertEquals("com.x.Main|PANEL|Mod|-a 1|mod.jar|router", p.getProperty("MAIN_CLASS") + "|" + p.getProperty("CLASS_TYPE") + "|"
			+ p.getProperty("PANEL_KEY") + "|" + p.getProperty("PARAMETERS") + "|" + p.getProperty("ARCHIVES") + "|" + p.getProperty("DEVICE_TYPE"));
	}

	@Test
	public void missingFileFailsInstall() throws Exception
	{
		String d = dir.getRoot().getPath();
		// b.html pairs with html/b.html, but its source missing.html does not exist, so the run
		// must report failure and write no details file.
		assertTrue(run(d + "/a.conf," + d + "/missing.html").startsWith("Installation Failed"));
		assertTrue(!new File(d, "home/install.properties").exists());
	}
}
