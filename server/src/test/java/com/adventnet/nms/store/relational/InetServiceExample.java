/*
 * Drives RelationalInetService by hand. The constructor sets up RelationalUtil and a RelationalAPI
 * over the ConnectionPool instance and passes that API to ris. Each getStatementsFor method
 * returns a Vector of PreparedStatementWrapper. execute runs those as updates, get runs them as
 * queries and merges their first rows into Properties for fillProperties, and rows lists
 * InetService rows joined to ManagedObject. main deletes both services before adding them, so it
 * can be run repeatedly on the same database.
 */
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/*
* Example of RelationalInetService on the database of conf/database_params.conf under -Dwebnms.rootdir (tables
* made by CreateSchema): adds two InetService objects, reads one back, updates its port and timeout, deletes
* the other, printing the rows after each step.
*/
public class InetServiceExample
{
	/**
	 * ris is usable only after the constructor's ris.init(relapi), which comes after
	 * RelationalUtil.init and the pool lookup.
	 */
	RelationalInetService ris = new RelationalInetService();
	RelationalAPI relapi;

	public InetServiceExample() throws Exception
	{
		RelationalUtil.init(null);
		relapi = new RelationalAPI(ConnectionPool.getInstance());
		ris.init(relapi);
	}

	// runs the statements the way the WebNMS store does
	void execute(Vector stmts) throws SQLException
	{
		// Statements run in Vector order. If one throws, the ones before it have already been
		// executed.
		for (int i = 0; i < stmts.size(); i++)
		{
			((PreparedStatementWrapper) stmts.elementAt(i)).getPreparedStatement().executeUpdate();
		}
	}

	InetService get(String name, String ownerName) throws SQLException
	{
		Properties props = new Properties();
		// The key is name plus ownerName, the same pair that rows joins InetService and
		// ManagedObject on.
		Vector stmts = ris.getStatementsForGet(new String[] {name, ownerName});
		for (int i = 0; i < stmts.size(); i++)
		{
			ResultSet rs = ((PreparedStatementWrapper) stmts.elementAt(i)).getPreparedStatement().executeQuery();
			// Only the first row of each query is read. Because putAll is used, a later
			// statement's property overwrites an earlier one with the same key.
			if (rs.next())
			{
				props.putAll(RelationalManagedObject.getProperties(rs));
			}
			rs.close();
		}
		InetService service = new InetService();
		// Returns null when fillProperties returns false, otherwise the newly filled service.
		return ris.fillProperties(service, props) ? service : null;
	}

	static InetService service(String name, String target, int port, String protocol, int timeout)
	{
		InetService s = new InetService();
		s.setName(name);
		s.setOwnerName("admin");
		s.setInterfaceName("eth0");
		s.setTargetName(target);
		s.setTargetAddress("127.0.0.1");
		s.setPortNo(port);
		s.setProtocol(protocol);
		s.setTimeout(timeout);
		return s;
	}

	String rows() throws SQLException
	{
		String rows = "";
		// concat_ws joins each row's columns with " | ", one line per service in name order. Only
		// services that also have a ManagedObject row with the same name and owner appear.
		ResultSet rs = relapi.getConnectionPool().getConnection().createStatement().executeQuery(
			"select concat_ws(' | ', i.name, i.ownerName, interfaceName, targetName, targetAddress, portNo, protocol, timeout, status)"
			+ " from InetService i, ManagedObject m where i.name = m.name and i.ownerName = m.ownerName order by i.name");
		while (rs.next())
		{
			rows += rs.getString(1) + "\n";
		}
		rs.close();
		return rows;
	}

	public static void main(String[] args) throws Exception
	{
		InetServiceExample ex = new InetServiceExample();
		InetService web = service("web-svc", "www", 80, "http", 5);
		InetService mail = service("mail-svc", "mail", 25, "smtp", 10);
		// Deleting first clears rows left by an earlier run, so the adds start from no existing
		// web-svc or mail-svc.
		ex.execute(ex.ris.getStatementsForDelete(web));
		ex.execute(ex.ris.getStatementsForDelete(mail));
		ex.execute(ex.ris.getStatementsForAdd(web));
		ex.execute(ex.ris.getStatementsForAdd(mail));
		System.out.println("Added:\n" + ex.rows());
		InetService got = ex.get("web-svc", "admin");
		System.out.println("Read back: " + got.getName() + " | " + got.getOwnerName() + " | " + got.getTargetName() + " | " + got.getPortNo() + " | " + got.getTimeout());
		// Only port and timeout change, so the next listing should show web-svc with 8080 and 30
		// and otherwise the same values.
		got.setPortNo(8080);
		got.setTimeout(30);
		ex.execute(ex.ris.getStatementsForUpdate(got));
		System.out.println("Updated port and timeout:\n" + ex.rows());
		// After this delete, only web-svc should remain in the listing.
		ex.execute(ex.ris.getStatementsForDelete(mail));
		System.out.println("Deleted mail-svc:\n" + ex.rows());
	}
}
