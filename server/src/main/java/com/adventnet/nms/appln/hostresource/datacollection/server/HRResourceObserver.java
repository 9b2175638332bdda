package com.adventnet.nms.appln.hostresource.datacollection.server;

public class HRResourceObserver
{
	private static HRResourceObserver handle = null;

	private HRResourceObserver()
	{
	}

	public static synchronized HRResourceObserver getInstance()
	{
		if (handle == null)
		{
			handle = new HRResourceObserver();
		}
		return handle;
	}
}
