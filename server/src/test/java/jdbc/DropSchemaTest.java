/*
 * Runs jdbc.DropSchema in each mode against one database built by CreateSchema, and each run sees
 * the tables the previous run left. First a socket answered by a server session thread makes the
 * BEFailOver row name a live server, so DropSchema must refuse and keep every table. After that,
 * DATA, config and a second ALL run drop tables in stages, and an unknown mode must fail with the
 * usage text.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

import com.adventnet.nms.startnms.MainSocketSessionFE;
import com.adventnet.nms.startnms.NmsMainFE;

public class DropSchemaTest
{
	// refused while BEFailOver names a running server; DATA drops the data and statistics tables, CONFIG the rest
	@Test
	public void dropsTheTablesOfEachMode() throws Exception
	{
		DBToolHome h = new DBToolHome("amb_t_drop");
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		// Port 0 takes any free port. The try block closes the socket before the DATA run, so from
		// then on the BEFailOver row names no listening port and those runs are expected to
		// succeed.
		try (ServerSocket be = new ServerSocket(0))
		{
			answerAsRunningServer(be);
			h.sql("insert into BEFailOver values ('localhost', " + be.getLocalPort() + ", 'PRIMARY')");
			assertEquals(h.output, 1, h.run("jdbc.DropSchema", "MODE", "ALL"));
			assertTrue(h.output, h.output.contains("WebNMS Server is running"));
			assertTrue(h.tables().contains(" inetservice "));
		}
		// Creates tables CreateSchema does not make: a dated STATSDATA table and one known only
		// through its StatsTables row. DATA mode must drop both.
		h.sql("create table STATSDATA12_10_2026 (POLLID bigint)", "create table polled_extra (POLLID bigint)", "insert into StatsTables values ('polled_extra')");

		assertEquals(h.output, 0, h.run("jdbc.DropSchema", "MODE", "DATA"));
		assertTrue(h.output, h.output.contains("drop table  InetService accomplished"));
		String left = h.tables();
		for (String t : new String[]{"statsdata12_10_2026", "polled_extra", "hoststatsdata", "oraclestringdata", "statstables", "inetservice", "collectdata", "sgastatus"})
		{
			// Names are padded with spaces so that one table name cannot match inside another.
			assertFalse(t, left.contains(" " + t + " "));
		}
		assertTrue(left, left.contains(" befailover ") && left.contains(" am_userpasswordtable "));

		assertEquals(h.output, 0, h.run("jdbc.DropSchema", "MODE", "config"));
		assertEquals("", h.tables().trim());
		assertEquals(h.output, 0, h.run("jdbc.DropSchema", "MODE", "ALL"));
		assertTrue(h.output, h.output.contains("table InetService doesn't exist"));

		assertNotEquals(0, h.run("jdbc.DropSchema", "MODE", "SOME"));
		assertTrue(h.output, h.output.contains("Usage : java jdbc.DropSchema MODE ALL"));
	}

	// answers a connection to server as the BE port of the WebNMS server stand-in (NmsMainFE) does: "BE" to the "are you running" request (804)
	static void answerAsRunningServer(final ServerSocket server)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// init registers the module handlers before run starts reading frames, because
					// run drops any frame whose module id has no handler.
					MainSocketSessionFE s = new MainSocketSessionFE(server.accept());
					new NmsMainFE().init(s);
					s.run();
				}
				catch (IOException e)
				{
				}
			}
		};
		// Daemon, so a thread still blocked in accept does not keep the JVM alive. If the socket
		// closes first, accept throws and the empty catch ends the thread.
		t.setDaemon(true);
		t.start();
	}
}
