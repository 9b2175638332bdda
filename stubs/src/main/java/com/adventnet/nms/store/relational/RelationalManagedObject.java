// Stands in for the WebNMS framework's com.adventnet.nms.store.relational.RelationalManagedObject:
// gives the prepared statements that store, read, update and delete the ManagedObject part of an
// object in the ManagedObject table (name, ownerName, status), and fills objects from result rows.
// Subclasses add the statements of their own tables after these.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.topodb.ManagedObject;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalManagedObject
{
	protected RelationalAPI relapi;
	private static String where;
	private static int psIDForGet;
	private static int psIDForAdd;
	private static int psIDForUpdate;
	private static int psIDForDelete;

	public void init(RelationalAPI relapi)
	{
		this.relapi = relapi;
		if (where != null)
		{
			return;
		}
		where = " where ( ( " + RelationalUtil.getAlias("name") + " = ? ) AND ( " + RelationalUtil.getAlias("ownerName") + " = ? ) )";
		psIDForGet = relapi.getPreparedStatementID("select * from ManagedObject" + where);
		psIDForAdd = relapi.getPreparedStatementID("insert into ManagedObject ( " + RelationalUtil.getAlias("status") + ", "
			+ RelationalUtil.getAlias("name") + ", " + RelationalUtil.getAlias("ownerName") + " ) values ( ?, ?, ? )");
		psIDForUpdate = relapi.getPreparedStatementID("update ManagedObject set " + RelationalUtil.getAlias("status") + " = ?" + where);
		psIDForDelete = relapi.getPreparedStatementID("delete from ManagedObject" + where);
	}

	public Vector getStatementsForGet(String[] keys)
	{
		return statements(psIDForGet, -1, keys[0], keys[1]);
	}

	public Vector getStatementsForAdd(DBInterface dbobj)
	{
		ManagedObject mo = (ManagedObject) dbobj;
		return statements(psIDForAdd, status(mo), db2str(mo.getName()), db2str(mo.getOwnerName()));
	}

	public Vector getStatementsForUpdate(DBInterface dbobj)
	{
		ManagedObject mo = (ManagedObject) dbobj;
		return statements(psIDForUpdate, status(mo), db2str(mo.getName()), db2str(mo.getOwnerName()));
	}

	public Vector getStatementsForDelete(DBInterface dbobj)
	{
		ManagedObject mo = (ManagedObject) dbobj;
		return statements(psIDForDelete, -1, db2str(mo.getName()), db2str(mo.getOwnerName()));
	}

	// the statement reading the given attributes of the object from the ManagedObject table
	public Vector getCustomStatements(DBInterface dbobj, String[] attrs)
	{
		ManagedObject mo = (ManagedObject) dbobj;
		String cols = "";
		for (int i = 0; i < attrs.length; i++)
		{
			cols += (i > 0 ? ", " : "") + RelationalUtil.getAlias(attrs[i]);
		}
		return statements(relapi.getPreparedStatementID("select " + cols + " from ManagedObject" + where), -1, db2str(mo.getName()), db2str(mo.getOwnerName()));
	}

	public void fillCustomProperties(DBInterface dbobj, ResultSet rs, String interfaceName)
	{
		((ManagedObject) dbobj).setProperties(getProperties(rs));
	}

	public void fillCustomProperties(DBInterface dbobj, ResultSet rs, PreparedStatement ps)
	{
		((ManagedObject) dbobj).setProperties(getProperties(rs));
	}

	public void fillCustomProperties(DBInterface dbobj, ResultSet rs, int psID)
	{
		((ManagedObject) dbobj).setProperties(getProperties(rs));
	}

	// the columns of the row at the cursor, named as the properties they hold
	public static Properties getProperties(ResultSet rs)
	{
		Properties props = new Properties();
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				String value = rs.getString(i);
				if (value != null)
				{
					props.setProperty(RelationalUtil.getPropertyName(md.getColumnName(i)), value);
				}
			}
		}
		catch (SQLException se)
		{
			System.err.println("Exception reading row of ManagedObject :" + se);
		}
		return props;
	}

	protected String db2str(String str)
	{
		return str == null ? "" : str;
	}

	// the status of the object (checkStatus reads it from the local object: it does not throw here)
	private int status(ManagedObject mo)
	{
		try
		{
			return mo.checkStatus();
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// the statement with its parameters set: the status when one is given (>= 0), then name and ownerName
	private Vector statements(int psID, int status, String name, String ownerName)
	{
		Vector stmts = new Vector();
		PreparedStatementWrapper psw = relapi.fetchPreparedStatement(psID);
		PreparedStatement ps = psw.getPreparedStatement();
		if (ps == null)
		{
			return stmts;
		}
		try
		{
			int i = 1;
			if (status >= 0)
			{
				ps.setInt(i++, status);
			}
			ps.setString(i++, name);
			ps.setString(i++, ownerName);
			stmts.addElement(psw);
		}
		catch (SQLException se)
		{
			System.err.println("Exception setting preparedStatement for ManagedObject :" + se);
		}
		return stmts;
	}
}
