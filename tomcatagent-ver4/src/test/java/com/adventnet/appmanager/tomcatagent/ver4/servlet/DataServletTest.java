/*
 * Puts RequestRecorderValve on the Host so it sees requests to every context. It deploys the
 * ver4agent webapp and an empty /shop context, makes three requests, then checks the figures the
 * DataServlet page reports. The server totals are static and may already hold other tests'
 * requests, so they are compared with baselines read first. The per-context and per-URI counts are
 * compared as they stand.
 */
package com.adventnet.appmanager.tomcatagent.ver4.servlet;

import static org.junit.Assert.*;

import com.adventnet.appmanager.tomcatagent.ver4.data.TomcatPerformanceData;
import com.adventnet.appmanager.tomcatagent.ver4.valve.RequestRecorderValve;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

// The recorder valve on the Host and the ver4 agent webapp of tomcat/webapps in an embedded Tomcat 9.
public class DataServletTest
{
	@Test
	public void pageShowsRecordedRequests() throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tc4").toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.getHost().getPipeline().addValve(new RequestRecorderValve());
		tomcat.addWebapp("/ver4agent", new File("../tomcat/webapps/ver4agent").getAbsolutePath());
		// With no servlets in /shop, both requests to /shop/missing end in 404.
		tomcat.addContext("/shop", null);
		tomcat.start();
		try
		{
			String base = "http://localhost:" + tomcat.getConnector().getLocalPort();
			long total = TomcatPerformanceData.getcount(), xx2 = TomcatPerformanceData.getXX2(), xx4 = TomcatPerformanceData.getXX4();
			assertEquals(200, status(base + "/ver4agent/DataServlet"));
			assertEquals(404, status(base + "/shop/missing"));
			assertEquals(404, status(base + "/shop/missing"));
			// This fourth request is missing from its own page, because the valve records only
			// after the servlet has written. The page therefore shows 3 new requests, one 2XX and
			// two 4XX, and ver4agent with a count of 1.
			String page = new Scanner(new URL(base + "/ver4agent/DataServlet").openStream()).useDelimiter("\\A").next();

			assertTrue(page, page.startsWith("AgentVersion:11500\nTomcatVersion:4\nMemoryDetails\n"));
			assertTrue(page, page.contains("ServerPerformance\nTotal Request:" + (total + 3) + "\n"));
			assertTrue(page, page.contains("\n2XX Responses:" + (xx2 + 1) + "\n"));
			assertTrue(page, page.contains("\n4XX Responses:" + (xx4 + 2) + "\n"));
			String contexts = page.substring(page.indexOf("ContextDetails"), page.indexOf("ContextDataEnd"));
			assertTrue(page, contexts.contains("Context:ver4agent\nTotal Request:1\n"));
			assertTrue(page, contexts.contains("Context:shop\nTotal Request:2\n"));
			String uris = page.substring(page.indexOf("ApplicationDataStart"), page.indexOf("ApplicationDataEnd"));
			assertTrue(page, uris.contains("URI:/ver4agent/DataServlet\nContext:ver4agent\nTotal Request:1\n"));
			assertTrue(page, uris.contains("URI:/shop/missing\nContext:shop\nTotal Request:2\n"));
			assertTrue(page, page.contains("ServerInfoStart\nVersionApache Tomcat/9.0.98\n"));
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}

	static int status(String url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}
}
