/*
 * Deploys the ver3agent webapp from tomcat/webapps into an embedded Tomcat on a free port and
 * reads /ver3agent/DataServlet as one string. It then checks the page's header, that its memory
 * figures add up, and its server info lines. Tomcat is stopped in finally even when a check fails.
 */
package com.adventnet.appmanager.tomcatagent.ver3.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

// The ver3 agent webapp of tomcat/webapps, deployed in an embedded Tomcat 9, answers its page.
public class DataServletTest
{
	@Test
	public void pageShowsMemoryAndServerInfo() throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tc3").toString());
		tomcat.setPort(0);
		// getConnector() creates the default connector on the port set above; without this call
		// the server would start with no HTTP listener.
		tomcat.getConnector();
		tomcat.addWebapp("/ver3agent", new File("../tomcat/webapps/ver3agent").getAbsolutePath());
		tomcat.start();
		try
		{
			URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/ver3agent/DataServlet");
			String page = new Scanner(url.openStream()).useDelimiter("\\A").next();
			assertTrue(page, page.startsWith("AgentVersion:6003\nTomcatVersion:3\nMemoryDetails\n"));
			assertEquals(value(page, "Total:"), value(page, "Free:") + value(page, "Used:"));
			assertTrue(page, page.contains("ServerInfoStart\nVersionApache Tomcat/9.0.98\njdk" + System.getProperty("java.version")
				+ "\njdkvendor" + System.getProperty("java.vm.vendor")));
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}

	static long value(String page, String key)
	{
		// i lands just past key: for a line Free:42 it is the index of the 4, and the number runs
		// to the next newline.
		int i = page.indexOf("\n" + key) + key.length() + 1;
		return Long.parseLong(page.substring(i, page.indexOf('\n', i)));
	}
}
