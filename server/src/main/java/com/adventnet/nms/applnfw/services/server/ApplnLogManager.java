package com.adventnet.nms.applnfw.services.server;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Two shared logs that write to the console until init moves them to files.
 */
public class ApplnLogManager
{
	public static final ApplnLog APPLNOUT = new ApplnLog(System.out);
	public static final ApplnLog APPLNERR = new ApplnLog(System.err);

	// from now on the logs go to logs/applnout.txt and logs/applnerr.txt of the server's root directory
	public static void init() throws Exception
	{
		File dir = new File(PureUtils.rootDir, "logs");
		dir.mkdirs();
		// Append mode keeps text from earlier runs, and autoflush writes each line at once. If
		// this throws, APPLNOUT may already be on its file while APPLNERR is still on the console.
		APPLNOUT.out = new PrintStream(new FileOutputStream(new File(dir, "applnout.txt"), true), true);
		APPLNERR.out = new PrintStream(new FileOutputStream(new File(dir, "applnerr.txt"), true), true);
	}

	public static void setModuleMessage(String message)
	{
		APPLNOUT.log(message, 1);
		APPLNERR.log(message, 1);
	}

	public static class ApplnLog
	{
		private PrintStream out;

		ApplnLog(PrintStream out)
		{
			this.out = out;
		}

		/**
		 * The level is not used; every message is printed.
		 */
		public void log(String message, int level)
		{
			out.println(message);
		}

		public void fail(String message, Throwable t)
		{
			out.println(message);
			if (t != null)
			{
				t.printStackTrace(out);
			}
		}
	}
}
