package com.adventnet.nms.appln.hostresource.datacollection.server;

public class RuntimeHostResourceUpdater
{
	private static RuntimeHostResourceUpdater handle = null;

	private RuntimeHostResourceUpdater()
	{
	}

	public static synchronized RuntimeHostResourceUpdater getInstance()
	{
		if (handle == null)
		{
			handle = new RuntimeHostResourceUpdater();
		}
		return handle;
	}
}
