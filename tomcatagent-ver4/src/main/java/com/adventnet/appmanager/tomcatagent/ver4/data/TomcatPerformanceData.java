/*
 * Holds process-wide server counters in static longs: request count, total processing time, bytes
 * sent, and five counters that the servlet reports as 1XX to 5XX responses. Updates are
 * synchronized but getters are not. reset zeroes everything and restarts the clock that the rate
 * methods divide by.
 */
package com.adventnet.appmanager.tomcatagent.ver4.data;

public class TomcatPerformanceData
{
	static long count=0;
	static long processingtime=0;
	static long XX1=0;
	static long XX2=0;
	static long XX3=0;
	static long XX4=0;
	static long XX5=0;
	static long bytessent=0;

	public static synchronized void updatecount(){
		count++;
	}
	public static long getcount(){
		return count;
	}

	public static synchronized void updatebytessent(long bytes){
		bytessent+=bytes;
	}

	public static long getbytessent(){
		return bytessent;
	}

	public static synchronized void updateprocessingtime(long time){
		processingtime+=time;
	}

	public static long getprocessingtime(){
		return processingtime;
	}

	public static synchronized void updateXX1(){
		XX1++;
	}

	public static long getXX1(){
		return XX1;
	}

	public static synchronized void updateXX2(){
		XX2++;
	}
	public static long getXX2(){
		return XX2;
	}

	public static synchronized void updateXX3(){
		XX3++;
	}

	public static long getXX3(){
		return XX3;
	}

	public static synchronized void updateXX4(){
		XX4++;
	}
	public static long getXX4(){
		return XX4;
	}

	public static synchronized void updateXX5(){
		XX5++;
	}
	public static long getXX5(){
		return XX5;
	}

	/**
	 * Integer mean per request, and 0 before any request; for example, 250 ms over 4 requests
	 * gives 62.
	 */
	public static long getavgprocessingtime(){
		if(count==0)
			return 0;
		else
			return processingtime/count;
	}

	public static synchronized void reset(){
		count=0;
		processingtime=0;
		oldtime=System.currentTimeMillis();
		bytessent=0;
		XX1=XX2=XX3=XX4=XX5=0;
	}


	//calculate bytes per second

	private static long bytespersecond=0;
	public static long getbytespersecond(){
		if(bytessent==0)
		{
			return 0;
		}
		else
		{
			// Seconds are taken as whole monitored minutes times 60; for example, 12000 bytes
			// after 150 s gives 2 minutes and 12000/120 = 100.
			return bytessent/(getmonitoredtime()*60);
		}
	}


	private static long oldtime=System.currentTimeMillis();
	public static long getmonitoredtime()
	{
		long temp=0;
		try
		{
			temp=(System.currentTimeMillis()-oldtime)/1000;//monitored second
		}
		catch(Exception e)
		{
				return 1;
		}
		// Elapsed time under a minute counts as 1, and longer spans are truncated to whole
		// minutes, so callers never divide by zero.
		if(temp<60)
			return 1;
		else
			return temp/60;
	}


	// calculate requests per minute
	private static long reqpersecond=0;
	public static long getreqpersecond(){

		if(count==0)
		{
			reqpersecond=0;
		}
		else
		{
			// Divides by whole minutes; for example, 90 requests after 150 s gives 90/2 = 45.
			reqpersecond= count/getmonitoredtime();
		}
		return reqpersecond;
	}

}
