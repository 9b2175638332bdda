/*
 * Drives RequestRecorderValve directly, then reads the static figures back. Each call builds a
 * Request and Response with no connector and a stub next valve that sets a given status and writes
 * a given number of bytes. Status class counts are compared before and after, because these totals
 * are shared with every other request recorded in the run.
 */
package com.adventnet.appmanager.tomcatagent.ver4.valve;

import static org.junit.Assert.*;

import com.adventnet.appmanager.tomcatagent.ver4.data.ApplicationPerformanceData;
import com.adventnet.appmanager.tomcatagent.ver4.data.TomcatPerformanceData;

import java.util.Properties;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.junit.Test;

// The rules the ver4 page rests on: one count per status class, figures summed per URI and per context.
public class RequestRecorderValveTest
{
	@Test
	public void countsStatusClassesAndSumsPerUriAndContext() throws Exception
	{
		long[] before = classes();
		// Statuses 101, 200, 302, 404 and 503 land one in each class, so each of the five counts
		// rises by exactly one; index i holds class i + 1.
		record("/agg/a", 101, 10);
		record("/agg/a", 200, 20);
		record("/agg/b", 302, 30);
		record("/other/c", 404, 40);
		record("/agg", 503, 50);
		long[] after = classes();
		for (int i = 0; i < 5; i++)
		{
			assertEquals((i + 1) + "XX", before[i] + 1, after[i]);
		}

		// Context agg gets /agg/a twice and /agg/b once, which gives count 3 and bytes 10 + 20 +
		// 30 = 60. /agg itself goes to / instead.
		Properties agg = (Properties)ApplicationPerformanceData.getContextData().get("agg");
		assertEquals(3L, agg.get("Count"));
		assertEquals(60L, agg.get("BytesSent"));
		Properties a = (Properties)ApplicationPerformanceData.getURIData().get("/agg/a");
		assertEquals(2L, a.get("Count"));
		assertEquals(30L, a.get("BytesSent"));
		assertEquals("agg", a.get("Context"));
		assertEquals(1L, ((Properties)ApplicationPerformanceData.getContextData().get("other")).get("Count"));
		// a single segment without a trailing slash belongs to the root context, as in AdventNetHostValve.getcontext
		assertEquals("/", ((Properties)ApplicationPerformanceData.getURIData().get("/agg")).get("Context"));
	}

	@Test
	public void bytesPerSecondOverTheFirstMinute() throws Exception
	{
		// reset() comes first so the rate is taken from this one record alone.
		TomcatPerformanceData.reset();
		record("/rate/a", 200, 600);
		// under a minute of monitoring counts as one minute: 600 bytes in 60 seconds
		assertEquals(10L, TomcatPerformanceData.getbytespersecond());
	}

	static long[] classes()
	{
		return new long[] {TomcatPerformanceData.getXX1(), TomcatPerformanceData.getXX2(), TomcatPerformanceData.getXX3(),
			TomcatPerformanceData.getXX4(), TomcatPerformanceData.getXX5()};
	}

	static void record(String uri, final int status, final int bytes) throws Exception
	{
		Request request = new Request(null);
		request.setCoyoteRequest(new org.apache.coyote.Request());
		request.getCoyoteRequest().requestURI().setString(uri);
		Response response = new Response();
		response.setCoyoteResponse(new org.apache.coyote.Response());
		RequestRecorderValve valve = new RequestRecorderValve();
		valve.setNext(new ValveBase()
		{
			public void invoke(Request req, Response res) throws java.io.IOException
			{
				res.setStatus(status);
				// Bytes written through the response's stream are what getContentWritten reports
				// as bytes sent.
				res.getOutputStream().write(new byte[bytes]);
			}
		});
		valve.invoke(request, response);
	}
}
