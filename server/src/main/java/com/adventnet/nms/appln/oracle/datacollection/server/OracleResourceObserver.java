package com.adventnet.nms.appln.oracle.datacollection.server;

/**
 * Lazily created singleton. getInstance is synchronized so threads share one instance.
 */
public class OracleResourceObserver
{
	private static OracleResourceObserver handle = null;

	private OracleResourceObserver()
	{
	}

	public static synchronized OracleResourceObserver getInstance()
	{
		if (handle == null)
		{
			handle = new OracleResourceObserver();
		}
		return handle;
	}
}
