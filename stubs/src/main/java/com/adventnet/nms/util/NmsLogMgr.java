// Stands in for the WebNMS framework's com.adventnet.nms.util.NmsLogMgr: the poller error log, written to standard error.
package com.adventnet.nms.util;

public class NmsLogMgr
{
	public static final Log POLLERR = new Log("POLLERR");

	public static class Log
	{
		private final String name;

		Log(String name)
		{
			this.name = name;
		}

		public void fail(String message, Throwable t)
		{
			System.err.println(name + ": " + message);
			if (t != null)
			{
				t.printStackTrace();
			}
		}
	}
}
