/*
 * Answers GET with a line-per-value text report that reads the live statistics from
 * TomcatPerformanceData and ApplicationPerformanceData without resetting them, so totals keep
 * growing between polls. Sections come in a fixed order: memory, server totals, response-class
 * counters, a per-context block, a per-URI block and server info, each introduced by a marker
 * line. A PageContext is borrowed from the default JspFactory only to reach the ServletContext,
 * and it is released in the finally block whatever the outcome.
 */
package com.adventnet.appmanager.tomcatagent.ver4.servlet;

import com.adventnet.appmanager.tomcatagent.ver4.data.ApplicationPerformanceData;
import com.adventnet.appmanager.tomcatagent.ver4.data.TomcatPerformanceData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class DataServlet extends HttpServlet
{
	public void init()throws ServletException
	{
	}

	public void doGet(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
	{
		JspFactory factory=JspFactory.getDefaultFactory();
		PageContext pageContext=factory.getPageContext(this,request,response,null,false,8192,true);
		try
		{
		ServletContext application=pageContext.getServletContext();
		PrintWriter writer=response.getWriter();
		// Heap snapshot in bytes, taken once per request.
		Hashtable mem=getMemoryUsage();
		response.setContentType("text/html");	
		writer.println("AgentVersion:"+11500);	
		writer.println("TomcatVersion:4");
		writer.println("MemoryDetails");
		writer.println("Free:"+mem.get("free"));
		writer.println("Total:"+mem.get("total"));
		writer.println("Used:"+mem.get("used"));
		writer.println("ServerPerformance");
		writer.println("Total Request:"+TomcatPerformanceData.getcount());
		writer.println("Total Processing Time:"+TomcatPerformanceData.getprocessingtime());
		writer.println("Average Processing Time:"+TomcatPerformanceData.getavgprocessingtime());	
		writer.println("Average RequestPerSecond:"+TomcatPerformanceData.getreqpersecond());
		writer.println("Average BytesPer Second:"+TomcatPerformanceData.getbytespersecond());
		writer.println("Total Bytes:"+TomcatPerformanceData.getbytessent());

		writer.println("ServerResponses");
		writer.println("1XX Responses:"+TomcatPerformanceData.getXX1());
		writer.println("2XX Responses:"+TomcatPerformanceData.getXX2());
		writer.println("3XX Responses:"+TomcatPerformanceData.getXX3());
		writer.println("4XX Responses:"+TomcatPerformanceData.getXX4());
		writer.println("5XX Responses:"+TomcatPerformanceData.getXX5());

		writer.println("ContextDetails");
		// The stored Properties hold only totals, so each context's averages are recomputed here
		// over the server-wide monitored minutes.
		Hashtable appdata=ApplicationPerformanceData.getContextData();
		Enumeration e=appdata.keys();
		while(e.hasMoreElements())
		{
			String key=(String)e.nextElement();
			Properties p=(Properties)appdata.get(key);
			if(p!=null)
			{
				writer.println("Context:"+key);
				long count=((Long)p.get("Count")).longValue();
				long ptime=((Long)p.get("ProcessingTime")).longValue();
				long bytes=((Long)p.get("BytesSent")).longValue();
				// Monitored minutes count from the server counters' last reset, and
				// getmonitoredtime never returns less than 1.
				long monitoredMinutes = TomcatPerformanceData.getmonitoredtime();
				long avgreqsec=0,avgres=0,avgbytessec=0;
				if(count==0||monitoredMinutes==0)
				{
					avgreqsec=0;
					avgres=0;
					avgbytessec=0;
				}
				else
				{
					avgreqsec=count/monitoredMinutes;
					avgres=ptime/count;
					// Example: 600 requests, 30000 ms and 360000 bytes over 5 minutes give a count
					// of 120 per minute, a 50 ms average and 360000/300 = 1200 bytes per second.
					avgbytessec=bytes/(monitoredMinutes*60);
				}
				writer.println("Total Request:"+count);
				writer.println("Total Processing Time:"+ptime);
				writer.println("Average Processing Time:"+avgres);
				writer.println("Average RequestPerSecond:"+avgreqsec);	
				writer.println("Average BytesPer Second:"+avgbytessec);
				writer.println("Total Bytes:"+bytes);
				

			}
		}
		writer.println("ContextDataEnd");
		writer.println("ApplicationDataStart");
		Hashtable apptabledata=ApplicationPerformanceData.getURIData();
		e=apptabledata.keys();
		while(e.hasMoreElements())
		{
			String key=(String)e.nextElement();
			Properties p=(Properties)apptabledata.get(key);
			if(p!=null)
			{
				writer.println("URI:"+key);
				long count=((Long)p.get("Count")).longValue();
				long ptime=((Long)p.get("ProcessingTime")).longValue();
				long bytes=((Long)p.get("BytesSent")).longValue();
				long monitoredMinutes = TomcatPerformanceData.getmonitoredtime();
				long avgreqsec=0,avgres=0,avgbytessec=0;
				// Only count is checked here; the divisions by monitoredMinutes cannot hit zero
				// because getmonitoredtime returns at least 1.
				if(count==0)
				{
					avgreqsec=0;
					avgres=0;
					avgbytessec=0;
				}
				else
				{
					avgreqsec=count/monitoredMinutes;
					avgres=ptime/count;
					avgbytessec=bytes/(monitoredMinutes*60);
				}
				// Prints the context the URI was first recorded under, since
				// ApplicationPerformanceData stores it only when the entry is created.
				writer.println("Context:"+p.get("Context"));
				writer.println("Total Request:"+count);
				writer.println("Total Processing Time:"+ptime);
				writer.println("Average Processing Time:"+avgres);
				writer.println("Average RequestPerSecond:"+avgreqsec);	
				writer.println("Average BytesPer Second:"+avgbytessec);
				writer.println("Total Bytes:"+bytes);
			}
		}
		writer.println("ApplicationDataEnd");
		writer.println("ServerInfoStart");
		// Without a ServletContext, the server info section stays empty after its marker and a
		// note goes to standard output instead.
		if(application==null)
			System.out.println("application is null");
		else
		{
			writer.println("Version"+application.getServerInfo());
			writer.println("jdk"+System.getProperty("java.version"));
			writer.println("jdkvendor"+System.getProperty("java.vm.vendor"));
		}
		}
		finally
		{
			factory.releasePageContext(pageContext);
		}
	}

	/**
	 * Returns free, total and used heap bytes as Long values under those lowercase keys, with used
	 * computed as total minus free; for example, total 64 MB and free 24 MB report 40 MB used.
	 */
	public Hashtable getMemoryUsage()
	{
			Hashtable memprops=new Hashtable();
			long free=Runtime.getRuntime().freeMemory();
			long total=Runtime.getRuntime().totalMemory();
			long used=total-free;
			memprops.put("free",new Long(free));
			memprops.put("total",new Long(total));
			memprops.put("used",new Long(used));

			return memprops;
	}

}
