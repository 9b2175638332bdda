package jdbc;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Makes sure the database server of a URL answers before the schema tools use it.
 * A bundled PostgreSQL (pgsql/bin/pg_ctl under NMS_HOME, data in pgsql/data) that is not running is started here,
 * and stopMysqld stops only a server started this way.
 */
public class CreateWebNmsDB
{
	private static final int WAIT_SECONDS = 10;
	private static String[] startedServer = null;	// pg_ctl and data directory of the server started here

	// args: NMS_HOME <dir> URL <jdbc url> CREATE_DB true
	public static void main(String[] args)
	{
		String home = ".", url = null;
		// The i + 1 bound ignores a trailing key that has no value.
		for (int i = 0; i + 1 < args.length; i++)
		{
			if (args[i].equals("NMS_HOME")) home = args[++i];
			else if (args[i].equals("URL")) url = args[++i];
		}
		if (url == null)
		{
			System.err.println("Usage : java jdbc.CreateWebNmsDB NMS_HOME <dir> URL <url> CREATE_DB true");
			System.exit(1);
		}
		String host = "localhost";
		// The default port is used only when the URL has no port. It is 3306 when the URL contains
		// "mysql", otherwise 5432.
		int port = url.indexOf("mysql") != -1 ? 3306 : 5432;
		try
		{
			URI uri = new URI(url.substring(url.indexOf(':') + 1));
			host = uri.getHost() != null ? uri.getHost() : host;
			port = uri.getPort() != -1 ? uri.getPort() : port;
		}
		catch (Exception e)
		{
			System.err.println("Unable to read host and port of " + url + " : " + e);
		}
		// A server that already answers is left alone and startedServer stays null, so stopMysqld
		// never stops a server it did not start.
		if (isAnswering(host, port))
		{
			return;
		}
		File pgCtl = new File(home, "pgsql" + File.separator + "bin" + File.separator + "pg_ctl");
		if (pgCtl.canExecute())
		{
			String[] server = {pgCtl.getPath(), new File(home, "pgsql" + File.separator + "data").getPath()};
			System.out.println("Starting the database server " + server[1]);
			// The port is passed through -o so the bundled server listens where the URL points.
			// The server counts as started only if pg_ctl exits with 0.
			if (run(new String[]{server[0], "-D", server[1], "-o", "-p " + port, "-l", new File(home, "logs" + File.separator + "pgsql.log").getPath(), "start"}))
			{
				startedServer = server;
			}
		}
		// This polls up to WAIT_SECONDS times, with a 1 s connect timeout plus a 1 s sleep each
		// time. The exit below also ends any caller that invoked main in-process, such as
		// DropSchema.startDemon.
		for (int s = 0; s < WAIT_SECONDS; s++)
		{
			if (isAnswering(host, port))
			{
				return;
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		System.err.println("The database server at " + host + ":" + port + " does not answer. Check if the database server is running.");
		System.exit(1);
	}

	private static boolean isAnswering(String host, int port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, port), 1000);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static boolean run(String[] cmd)
	{
		try
		{
			return new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
		}
		catch (Exception e)
		{
			System.err.println("Unable to run " + cmd[0] + " : " + e);
			return false;
		}
	}

	public static void stopMysqld()
	{
		stopMysqld(false);
	}

	// stops the server started by main, if any (force: without waiting for its clients)
	public static void stopMysqld(boolean force)
	{
		if (startedServer != null)
		{
			// "fast" and "immediate" are pg_ctl stop modes. Clearing startedServer makes a second
			// call do nothing.
			run(new String[]{startedServer[0], "-D", startedServer[1], "-m", force ? "immediate" : "fast", "stop"});
			startedServer = null;
		}
	}
}
