/*
 * Accumulates request count, processing time and bytes sent per request URI and per context in
 * static Hashtables, all updated together by the synchronized updateApplicationData. URIs and
 * contexts not seen before the last reset also go into "new" tables. reset clears the totals and
 * moves those entries into the "old" tables, so the new tables hold only names first seen in the
 * current period.
 */
package com.adventnet.appmanager.tomcatagent.ver4.data;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ApplicationPerformanceData
{
	/**
	 * Keyed by context; each value is a Properties holding Long "ProcessingTime", "Count" and
	 * "BytesSent".
	 */
	static Hashtable apptable=new Hashtable();
	/**
	 * Keyed by request URI; it holds the same Long fields plus the "Context" string recorded when
	 * the entry was created.
	 */
	static Hashtable appdatatable=new Hashtable();
	static Hashtable olddatatable=new Hashtable();
	static Hashtable oldcontext=new Hashtable();
	static Hashtable newdatatable=new Hashtable();
	static Hashtable newcontext=new Hashtable();

	public static Hashtable getContextData(){
		return apptable;
	}
	public static Hashtable getURIData(){
		return appdatatable;
	}

	public static Hashtable getStaticData(){
		return newdatatable;
	}

	public static Hashtable getContextStaticData(){
		return newcontext;
	}

	public static synchronized void updateApplicationData(String requri,String context,long processingtime,long bytessent)
	{
		Properties p=null;
		try
		{
			// A URI with no entry yields null here, so the next line throws and the catch starts a
			// fresh entry. For example, a first 20 ms request creates Count 1 and ProcessingTime
			// 20, and a second 30 ms request makes Count 2 and ProcessingTime 50.
			p=(Properties)appdatatable.get(requri);
			long oldtime=((Long)p.get("ProcessingTime")).longValue();
			long count=((Long)p.get("Count")).longValue();
			long bytes=((Long)p.get("BytesSent")).longValue();

			p.put("ProcessingTime",new Long(oldtime+processingtime));
			p.put("Count",new Long(count+1));
			p.put("BytesSent",new Long(bytes+bytessent));
		}
		catch(Exception e)
		{
			 p=new Properties();
			 p.put("Context",context);
			 p.put("ProcessingTime",new Long(processingtime));
			 p.put("Count",new Long(1));
			 p.put("BytesSent",new Long(bytessent));
		}
		appdatatable.put(requri,p);

		try
		{
			p=(Properties)apptable.get(context);
			long oldtime=((Long)p.get("ProcessingTime")).longValue();
			long count=((Long)p.get("Count")).longValue();
			long bytes=((Long)p.get("BytesSent")).longValue();

			p.put("ProcessingTime",new Long(oldtime+processingtime));
			p.put("Count",new Long(count+1));
			p.put("BytesSent",new Long(bytes+bytessent));
		}
		catch(Exception e)
		{
			 p=new Properties();
			 p.put("ProcessingTime",new Long(processingtime));
			 p.put("Count",new Long(1));
			 p.put("BytesSent",new Long(bytessent));
		}
		apptable.put(context,p);

		if(!olddatatable.containsKey(requri)){
			newdatatable.put(requri,context);
		}
		if(!oldcontext.containsKey(context))
		{
			newcontext.put(context,requri);
		}
	}

	public static synchronized void reset()
	{
		apptable.clear();
		appdatatable.clear();
		Enumeration e=newdatatable.keys();
		while(e.hasMoreElements()){
			String key=(String)e.nextElement();
			olddatatable.put(key,newdatatable.get(key));
		}
		e=newcontext.keys();
	
		while(e.hasMoreElements())
		{
			String key=(String)e.nextElement();
			oldcontext.put(key,newcontext.get(key));
		}
		newcontext.clear();
		newdatatable.clear();
	}
}
