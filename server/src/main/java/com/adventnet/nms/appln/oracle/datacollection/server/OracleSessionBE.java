package com.adventnet.nms.appln.oracle.datacollection.server;

/**
 * Lazily created singleton. getInstance is synchronized so threads share one instance.
 */
public class OracleSessionBE
{
	private static OracleSessionBE handle = null;

	private OracleSessionBE()
	{
	}

	public static synchronized OracleSessionBE getInstance()
	{
		if (handle == null)
		{
			handle = new OracleSessionBE();
		}
		return handle;
	}
}
