/*
 * Times each request around the rest of the pipeline. It then adds the count, time, bytes written
 * and status class to the server totals, and the URI's figures with its context to the
 * per-application data.
 */
package com.adventnet.appmanager.tomcatagent.ver4.valve;

import com.adventnet.appmanager.tomcatagent.ver4.data.ApplicationPerformanceData;
import com.adventnet.appmanager.tomcatagent.ver4.data.TomcatPerformanceData;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

// Records every request into TomcatPerformanceData and ApplicationPerformanceData, read by the ver4 DataServlet.
public class RequestRecorderValve extends ValveBase
{
	public void invoke(Request request,Response response)throws IOException,ServletException
	{
		long start=System.currentTimeMillis();
		// Figures are read only after the downstream valves return, so status and bytes are final.
		// If they throw, nothing is recorded.
		getNext().invoke(request,response);
		long processingtime=System.currentTimeMillis()-start;
		long bytessent=response.getContentWritten();
		String requri=request.getRequestURI();

		TomcatPerformanceData.updatecount();
		TomcatPerformanceData.updateprocessingtime(processingtime);
		TomcatPerformanceData.updatebytessent(bytessent);
		// Only statuses 100 to 599 fall into a class, e.g. 404/100 = 4. Others add to the totals
		// but to no class.
		switch(response.getStatus()/100)
		{
			case 1: TomcatPerformanceData.updateXX1(); break;
			case 2: TomcatPerformanceData.updateXX2(); break;
			case 3: TomcatPerformanceData.updateXX3(); break;
			case 4: TomcatPerformanceData.updateXX4(); break;
			case 5: TomcatPerformanceData.updateXX5(); break;
		}
		ApplicationPerformanceData.updateApplicationData(requri,getcontext(requri),processingtime,bytessent);
	}

	/**
	 * Gives the first path segment when more segments follow (/agg/a gives agg), and / for an
	 * empty path. A lone segment also gives / unless a slash sits past index 2: /agg and /a/ give
	 * /, but /agg/ gives agg.
	 */
	public static String getcontext(String uri)
	{
		StringTokenizer st=new StringTokenizer(uri,"/");
		String to;
		if(st.hasMoreTokens())
		{
			to=st.nextToken();
			if(!st.hasMoreTokens())
			{
				if(uri.indexOf("/",1)<=2)
				{
					to="/";
				}
			}
		}
		else
		{
			to="/";
		}
		return to;
	}
}
