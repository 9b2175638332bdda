/*
 * Starts a separate JVM that runs NmsMainFE in single-JVM mode with ApplnFEProcess and
 * ApplnStandaloneBE. It uses a fresh database built by CreateSchema and filled with fixed rows.
 * All tests share one client socket. Each frame is a length-prefixed serialized NmsPDU whose data
 * holds a serialized module name, an int message type and a serialized argument, and answers come
 * back in the same shape. Because answer just reads the next frame, any request that unexpectedly
 * produced an answer would be read by the next ask and fail its checks.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.util.CommonUtil;

/** The WebNMS server stand-in with ApplnFEProcess and ApplnStandaloneBE (as the README starts it) on rows of its own, asked through a socket client. */
public class ApplnServerTest
{
	static DBToolHome h;
	static Process server;
	/**
	 * A StringBuffer is used because the reader thread appends to it while test methods read it.
	 */
	static final StringBuffer log = new StringBuffer();
	static int fePort, bePort;
	static Socket client;
	static DataInputStream in;

	@BeforeClass
	public static void startServer() throws Exception
	{
		h = new DBToolHome("amb_t_applnserver");
		// The schema tool's output is the assertion message, so a failed CreateSchema shows why.
		int rc = h.run("jdbc.CreateSchema", "NMS_HOME", "./");
		assertEquals(h.output, 0, rc);
		// h1 and h2 are Standalone hosts, and h3 belongs to RS1 through RegionalServerToMOMap.
		// Among the hosts, only h2 has the last CollectData column true. o'ra has SgaStatus
		// collections 100 and 200, but its other tables have rows only for 200. The doubled quote
		// is SQL escaping for the name o'ra. 3000000000 and 4294967296 are above the int range.
		h.sql("insert into HostDetails values ('h1', 'Servers,Linux#Web'), ('h2', 'DB,Server'), ('h3', 'Linux')",
			"insert into CollectData values ('h1', 'HOST', 'Standalone', 'false'), ('h2', 'HOST', 'Standalone', 'true'), ('h3', 'HOST', 'RS1', 'false'),"
				+ " ('o''ra', 'ORACLE', 'Standalone', 'true'), ('o2', 'ORACLE', 'RS1', 'false')",
			"insert into RegionalServerToMOMap values ('h3', 'RS1'), ('o2', 'RS1')",
			"insert into OracleCollectData values ('o''ra', 'ORACLE', 'ORA-12541'), ('o2', 'ORACLE', null)",
			"insert into SgaStatus values ('o''ra', 'ORACLE', 100, 1, '50', '51', '52'), ('o''ra', 'ORACLE', 200, 2, '90', '91', '92')",
			"insert into SessionInfo values ('o''ra', 'ORACLE', 200, 42, 'ACTIVE', 'm1', 'SCOTT', 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, '99')",
			"insert into TableSpaceStatus values ('o''ra', 'ORACLE', 200, 'USERS', 'ONLINE', 3000000000, 5, 6, 7, 8, 9)",
			"insert into DataFiles values ('o''ra', 'ORACLE', 200, 'u1.dbf', 'USERS', 'ONLINE', 3000000000, 1, 2, 3, 4)",
			"insert into RedoLogs values ('o''ra', 'ORACLE', 'G1', '1', 7, 4294967296, 2, 'NO', 'CURRENT', 't', 'r1.log', 'OK')");
		// Two free ports replace the shipped 2001 and 2000 in serverparameters.conf, so this
		// server does not collide with another one using the defaults.
		fePort = freePort();
		bePort = freePort();
		h.edit("working/conf/serverparameters.conf", "NMS_FE_PORT 2001", "NMS_FE_PORT " + fePort);
		h.edit("working/conf/serverparameters.conf", "NMS_BE_PORT 2000", "NMS_BE_PORT " + bePort);
		// The child uses the same java and classpath as the test and runs in the copied home's
		// working directory. stderr is merged so that one stream carries all its output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dwebnms.rootdir=.",
			"com.adventnet.nms.startnms.NmsMainFE", "-singleJVM", "com.adventnet.nms.applnfw.operations.fe.ApplnFEProcess", "com.adventnet.nms.appln.operations.ApplnStandaloneBE")
			.directory(h.working).redirectErrorStream(true).start();
		final InputStream out = server.getInputStream();
		// The output is drained on its own thread so the child cannot block on a full pipe, and
		// every character is kept in log for the assertions.
		new Thread()
		{
			public void run()
			{
				try
				{
					for (int c; (c = out.read()) != -1;) log.append((char) c);
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		// Polls up to 300 × 100 ms = 30 s for the start line. A timeout is not an error by itself;
		// the next two assertions decide, and they print the whole log if they fail.
		for (int i = 0; i < 300 && !log.toString().contains("WebNMS server started"); i++) Thread.sleep(100);
		assertTrue(log.toString(), log.toString().contains("ApplnFEProcess initialized : true"));
		assertTrue(log.toString(), log.toString().contains("ApplnStandaloneBE initialized : true"));
		client = new Socket("localhost", fePort);
		// With a 20 s timeout, a missing answer fails the read instead of hanging the test.
		client.setSoTimeout(20000);
		in = new DataInputStream(client.getInputStream());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// The null checks cover a startServer that failed before these fields were set.
		if (client != null) client.close();
		if (server != null) server.destroy();
	}

	static int freePort() throws Exception
	{
		// Port 0 makes the system choose a port, and closing the socket on return leaves it for
		// the server to bind.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void write(DataOutputStream d, Object o) throws Exception
	{
		// Each object is written as an int length followed by its serialized bytes; read reverses
		// this, using readFully so that short reads still fill the whole array.
		byte[] b = CommonUtil.serializeObject(o);
		d.writeInt(b.length);
		d.write(b);
	}

	static Object read(DataInputStream d) throws Exception
	{
		byte[] b = new byte[d.readInt()];
		d.readFully(b);
		return new java.io.ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}

	/** a frame of the FE socket protocol: module id, session id and a payload naming the target module, a message type and an argument */
	static void send(String frameModule, String module, int type, Object arg) throws Exception
	{
		// The payload order (module, type, argument) must match the order answer reads it back.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(payload);
		write(d, module);
		d.writeInt(type);
		write(d, arg);
		// frameModule becomes the PDU id. The session "sess7" is fixed, and answer expects it back
		// as requestId.
		byte[] frame = NmsPDU.serializeNmsPDU(new NmsPDU(frameModule, "sess7", payload.toByteArray()));
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		// The frame length goes first, then the frame, and the flush makes sure the frame is sent
		// before answer blocks reading.
		out.writeInt(frame.length);
		out.write(frame);
		out.flush();
	}

	/** the next answer frame: it comes back to RME_CLIENT and the session, from the module asked, for the message type */
	static Object answer(String module, int type) throws Exception
	{
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		NmsPDU pdu = NmsPDU.deSerializeNmsPDU(frame);
		assertEquals("RME_CLIENT", pdu.id);
		assertEquals("sess7", pdu.requestId);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(pdu.data));
		assertEquals(module, read(d));
		assertEquals(type, d.readInt());
		return read(d);
	}

	static Object ask(String module, int type, Object arg) throws Exception
	{
		send("RME_CLIENT", module, type, arg);
		return answer(module, type);
	}

	static Object rta(String region, String category)
	{
		// With no category, no CategoryID key is set, so the server checks by poll id alone.
		Properties p = new Properties();
		p.setProperty("RegionID", region);
		p.setProperty("PollID", "HOST");
		if (category != null) p.setProperty("CategoryID", category);
		return p;
	}

	// frames reach the module their payload names; unknown modules (and frames to no registered module id) get nothing
	@Test
	public void routesClientMessagesToTheirModule() throws Exception
	{
		// None of these three frames may produce an answer; if one did, the ask below would read
		// it first and fail its module or type check.
		send("RME_CLIENT", "NO_SUCH_MODULE", 5, "Standalone");
		send("NO_SUCH_FRAME_MODULE", "APPLNIMPL_HR", 5, "RS1");
		send("RME_CLIENT", "APPLNIMPL_ORCL", 2, "o2");
		assertEquals(Arrays.asList("h1", "h2", "h3"), sorted(ask("APPLNIMPL_HR", 5, "Standalone")));
		// Up to this point the server must not have logged any exception for the unroutable
		// frames.
		assertFalse(log.toString(), log.toString().contains("Exception"));
		// a payload of a class these messages do not carry is refused unread
		send("RME_CLIENT", "APPLNIMPL_ORCL", 1, new java.io.File("o2"));
		// Two frames carry a File argument. The ask that follows shows the connection still
		// answers after both are refused.
		send("RME_CLIENT", "APPLNIMPL_HR", 9, new java.io.File("h1"));
		assertEquals(Arrays.asList("h3"), sorted(ask("APPLNIMPL_HR", 5, "RS1")));
		// split returns one piece more than the number of matches when the log does not end with
		// the text, so length 3 means two REJECTED lines, one for each File payload. The loop
		// waits up to 5 s for them.
		for (int i = 0; i < 50 && log.toString().split("filter status: REJECTED").length < 3; i++) Thread.sleep(100);
		assertEquals(log.toString(), 3, log.toString().split("filter status: REJECTED").length);
	}

	// resource names of all hosts or of one regional server; RTA key check by category (comma list, # parts) or poll id
	@Test
	public void answersHostResourceMessages() throws Exception
	{
		// RS1 maps only h3, and RS2 maps nothing, so its answer is an empty vector.
		assertEquals(Arrays.asList("h3"), sorted(ask("APPLNIMPL_HR", 5, "RS1")));
		assertEquals(Arrays.asList(), sorted(ask("APPLNIMPL_HR", 5, "RS2")));
		// Servers matches a comma item of h1 and Web matches a # part of h1. Serv matches nothing
		// because only whole parts count. Server matches h2's second item. DB on RS1 is false
		// because h2 is Standalone.
		assertEquals(Boolean.TRUE, ask("APPLNIMPL_HR", 9, rta("Standalone", "Servers")));
		assertEquals(Boolean.TRUE, ask("APPLNIMPL_HR", 9, rta("Standalone", "Web")));
		assertEquals(Boolean.TRUE, ask("APPLNIMPL_HR", 9, rta("RS1", "Linux")));
		assertEquals(Boolean.FALSE, ask("APPLNIMPL_HR", 9, rta("Standalone", "Serv")));
		assertEquals(Boolean.TRUE, ask("APPLNIMPL_HR", 9, rta("Standalone", "Server")));
		assertEquals(Boolean.FALSE, ask("APPLNIMPL_HR", 9, rta("RS1", "DB")));
		assertEquals(Boolean.TRUE, ask("APPLNIMPL_HR", 9, rta("Standalone", null)));
		assertEquals(Boolean.FALSE, ask("APPLNIMPL_HR", 9, rta("RS1", null)));
	}

	// details of a resource whose name holds a quote (latest collection only); resources with CONFIGURED per server
	@Test
	public void answersOracleMessages() throws Exception
	{
		// The name is sent with its quote unescaped; the server has to carry it into its queries
		// itself.
		Hashtable details = (Hashtable) ask("APPLNIMPL_ORCL", 1, "o'ra");
		assertEquals("ORA-12541", details.get("errorMsg"));
		Hashtable tables = (Hashtable) details.get("oracleCollectedData");
		// oracleCollectedData has ten tables, though only five are checked here.
		assertEquals(10, tables.size());
		Hashtable sga = (Hashtable) tables.get("SgaStatus");
		assertEquals("[freememorysize, bufferhitratio, dictionaryhitratio, libraryhitratio]", sga.get("columns").toString());
		// Only collection 200's row appears, as [2, 90, 91, 92]. Collection 100 is dropped, and
		// the collection time, name and type columns are not part of values.
		assertEquals("[[2, 90, 91, 92]]", sga.get("values").toString());
		assertEquals("[[42, ACTIVE, m1, SCOTT, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 99]]", ((Hashtable) tables.get("SessionInfo")).get("values").toString());
		// 4294967296 and 3000000000 must come back whole, above the int range.
		assertEquals("[[G1, 1, 7, 4294967296, 2, NO, CURRENT, t, r1.log, OK]]", ((Hashtable) tables.get("RedoLogs")).get("values").toString());
		assertEquals("[[USERS, ONLINE, 3000000000, 5, 6, 7, 8, 9]]", ((Hashtable) tables.get("TableSpaceStatus")).get("values").toString());
		assertEquals("[[u1.dbf, USERS, ONLINE, 3000000000, 1, 2, 3, 4]]", ((Hashtable) tables.get("DataFiles")).get("values").toString());

		// Message 4 maps each resource to its CONFIGURED flag, and the TreeMap sorts the keys so
		// the string is stable. For Standalone the answer lists o2 as well, while RS1 lists only
		// o2.
		assertEquals("{o'ra=true, o2=false}", new java.util.TreeMap((Hashtable) ask("APPLNIMPL_ORCL", 4, "Standalone")).toString());
		assertEquals("{o2=false}", ask("APPLNIMPL_ORCL", 4, "RS1").toString());
	}

	static Vector sorted(Object v)
	{
		// The answer is copied before sorting because the server's order is not fixed.
		Vector s = new Vector((Vector) v);
		java.util.Collections.sort(s);
		return s;
	}
}
