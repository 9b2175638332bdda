// Stands in for com.adventnet.management.transaction.PreparedStatementWrapper (WebNMS): a prepared statement of the connection pool.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper
{
	private PreparedStatement ps;
	private int id;

	public PreparedStatementWrapper(int id, PreparedStatement ps)
	{
		this.id = id;
		this.ps = ps;
	}

	public PreparedStatement getPreparedStatement()
	{
		return ps;
	}

	public int getID()
	{
		return id;
	}
}
