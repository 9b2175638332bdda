package jdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// in package jdbc for DBToolHome: RelationalInetService on tables made by CreateSchema, run as its example
public class RelationalInetServiceTest
{
	// each value lands in its column on add, update sets port and timeout by (name, ownerName) and keeps the rest,
	// delete removes only its object, from both tables
	@Test
	public void addsReadsUpdatesAndDeletesInetServices() throws Exception
	{
		DBToolHome h = new DBToolHome("amb_t_inetservice");
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		// The example runs in a child JVM, and its whole output is compared, so any extra line
		// breaks the test.
		assertEquals(h.output, 0, h.run("com.adventnet.nms.store.relational.InetServiceExample"));
		String mail = "mail-svc | admin | eth0 | mail | 127.0.0.1 | 25 | smtp | 10 | 5\n";
		String web = "web-svc | admin | eth0 | www | 127.0.0.1 | 8080 | http | 30 | 5\n";
		// web-svc is added with port 80 and timeout 5, then updated to 8080 and 30; mail-svc stays
		// as added.
		assertEquals("Added:\n" + mail + "web-svc | admin | eth0 | www | 127.0.0.1 | 80 | http | 5 | 5\n" + "\nRead back: web-svc | admin | www | 80 | 5\n"
			+ "Updated port and timeout:\n" + mail + web + "\nDeleted mail-svc:\n" + web + "\n", h.output);
		// After the delete only web-svc is left in ManagedObject.
		assertEquals("web-svc", h.sql("select name from ManagedObject"));
	}
}
