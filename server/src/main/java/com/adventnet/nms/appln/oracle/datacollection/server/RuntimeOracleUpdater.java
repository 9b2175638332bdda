package com.adventnet.nms.appln.oracle.datacollection.server;

/**
 * Lazily created singleton. getInstance is synchronized so threads share one instance.
 */
public class RuntimeOracleUpdater
{
	private static RuntimeOracleUpdater handle = null;

	private RuntimeOracleUpdater()
	{
	}

	public static synchronized RuntimeOracleUpdater getInstance()
	{
		if (handle == null)
		{
			handle = new RuntimeOracleUpdater();
		}
		return handle;
	}
}
