// Stands in for the WebNMS framework's com.adventnet.nms.store.relational.RelationalAPI: the server's access to its
// database, through the connection pool of conf/database_params.conf and prepared statements known by id.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;

public class RelationalAPI
{
	private ConnectionPool pool;

	public RelationalAPI(ConnectionPool pool)
	{
		this.pool = pool;
	}

	public ConnectionPool getConnectionPool()
	{
		return pool;
	}

	public int getPreparedStatementID(String sql)
	{
		return pool.getPreparedStatementID(sql);
	}

	public PreparedStatementWrapper fetchPreparedStatement(int id)
	{
		return pool.fetchPreparedStatement(id);
	}
}
