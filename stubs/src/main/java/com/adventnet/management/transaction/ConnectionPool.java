// Stands in for com.adventnet.management.transaction.ConnectionPool (WebNMS): one shared connection to the database of
// <webnms.rootdir>/conf/database_params.conf, and SQL registered once under an id then fetched as a prepared statement.
package com.adventnet.management.transaction;

import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionPool
{
	private static ConnectionPool instance = null;

	private String driver, url, user, password;
	private Connection connection = null;
	private Vector sqls = new Vector();
	private Hashtable statements = new Hashtable();

	public static synchronized ConnectionPool getInstance() throws Exception
	{
		if (instance == null)
		{
			DBParamsParser parser = DBParamsParser.getInstance(new File(PureUtils.rootDir, "conf/database_params.conf"));
			String modules = (String) parser.getURLTable().keys().nextElement();
			instance = new ConnectionPool((String) parser.getDriverNameTable().get(modules), parser.getURL(), parser.getUserName(), parser.getPassword());
		}
		return instance;
	}

	public ConnectionPool(String driver, String url, String user, String password)
	{
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public synchronized Connection getConnection() throws SQLException
	{
		if (connection == null || connection.isClosed())
		{
			try
			{
				Class.forName(driver);
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException("Driver not found: " + driver);
			}
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(true);
			statements.clear();
		}
		return connection;
	}

	public synchronized int getPreparedStatementID(String sql)
	{
		int id = sqls.indexOf(sql);
		if (id == -1)
		{
			sqls.addElement(sql);
			id = sqls.size() - 1;
		}
		return id;
	}

	// the statement of the id, prepared on the pool's connection; null when it cannot be prepared
	public synchronized PreparedStatementWrapper fetchPreparedStatement(int id)
	{
		try
		{
			Connection con = getConnection();
			PreparedStatementWrapper psw = (PreparedStatementWrapper) statements.get(Integer.valueOf(id));
			if (psw == null)
			{
				psw = new PreparedStatementWrapper(con.prepareStatement((String) sqls.elementAt(id)));
				statements.put(Integer.valueOf(id), psw);
			}
			return psw;
		}
		catch (SQLException e)
		{
			System.err.println("Unable to prepare the statement " + sqls.elementAt(id) + " : " + e);
			return new PreparedStatementWrapper(null);
		}
	}

	// nothing to do: a fetched statement stays cached for the next fetch of its id (until a reconnect clears the cache)
	public synchronized void returnPreparedStatement(PreparedStatementWrapper psw)
	{
	}
}
