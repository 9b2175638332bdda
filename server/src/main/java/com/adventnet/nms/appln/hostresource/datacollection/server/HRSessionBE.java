package com.adventnet.nms.appln.hostresource.datacollection.server;

public class HRSessionBE
{
	private static HRSessionBE handle = null;

	private HRSessionBE()
	{
	}

	public static synchronized HRSessionBE getInstance()
	{
		if (handle == null)
		{
			handle = new HRSessionBE();
		}
		return handle;
	}
}
