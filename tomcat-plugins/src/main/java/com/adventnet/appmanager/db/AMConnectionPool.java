/*
 * Keeps one JDBC connection in a static field, opens it lazily from the database parameters file,
 * and reopens it whenever it is null or closed. Every helper goes through getConnection, so all
 * callers share that one connection. Callers prepare with getPreparedStatement, run with
 * executeQuery and release with closeResultSetandPrepStmt, which closes the result set and
 * statement but never the shared connection.
 */
package com.adventnet.appmanager.db;

import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The connection of the Applications Manager database, opened from
 * conf/database_params.conf under webnms.rootdir and shared by its callers.
 */
public class AMConnectionPool
{
	private static Connection connection = null;

	/**
	 * Synchronized so only one thread at a time checks and replaces the shared connection.
	 */
	public static synchronized Connection getConnection() throws Exception
	{
		if(connection == null || connection.isClosed())
		{
			// Without webnms.rootdir this resolves against the working directory, e.g.
			// ./conf/database_params.conf.
			File paramsFile = new File(System.getProperty("webnms.rootdir", ".") + File.separator + "conf" + File.separator + "database_params.conf");
			DBParamsParser parser = DBParamsParser.getInstance(paramsFile);
			connection = DriverManager.getConnection(parser.getURL(), parser.getUserName(), parser.getPassword());
		}
		return connection;
	}

	public static PreparedStatement getPreparedStatement(String query) throws Exception
	{
		return getConnection().prepareStatement(query);
	}

	public static ResultSet executeQuery(PreparedStatement ps) throws Exception
	{
		return ps.executeQuery();
	}

	public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps)
	{
		try
		{
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
