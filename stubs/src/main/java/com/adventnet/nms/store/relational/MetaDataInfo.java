// Stands in for the WebNMS framework's com.adventnet.nms.store.relational.MetaDataInfo: the tables of a database.
package com.adventnet.nms.store.relational;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MetaDataInfo
{
	// names of the tables the connection's user sees, in lower case
	public static Vector getTables(Connection con) throws SQLException
	{
		Vector tables = new Vector();
		ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[]{"TABLE"});
		try
		{
			while (rs.next())
			{
				tables.addElement(rs.getString("TABLE_NAME").toLowerCase());
			}
		}
		finally
		{
			rs.close();
		}
		return tables;
	}
}
