// Stands in for com.adventnet.management.transaction.PreparedStatementWrapper (WebNMS): a prepared statement of the connection pool.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper
{
	private PreparedStatement ps;

	public PreparedStatementWrapper(PreparedStatement ps)
	{
		this.ps = ps;
	}

	public PreparedStatement getPreparedStatement()
	{
		return ps;
	}
}
