package com.adventnet.appmanager.db;

import com.adventnet.appmanager.util.AMEncryption;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * SQL pieces of the Applications Manager database: columns kept encrypted with
 * pgcrypto under the product's crypt key (AMEncryption.getCryptKey()).
 */
public class DBQueryUtil
{
	private static String getCryptKey() throws Exception
	{
		return AMEncryption.BASE16_ENCODE(AMEncryption.getCryptKey());
	}

	/**
	 * The value goes into the SQL as it stands, so it must already be an SQL expression, such as a
	 * quoted literal or a column.
	 */
	public static String encode(String value) throws Exception
	{
		return "pgp_sym_encrypt(" + value + ",'" + getCryptKey() + "','cipher-algo=aes256')";
	}

	/**
	 * No cipher option is needed, since pgcrypto reads the algorithm from the encrypted message.
	 */
	public static String decodeToString(String column) throws Exception
	{
		return "pgp_sym_decrypt(" + column + ",'" + getCryptKey() + "')";
	}

	/**
	 * Doubles backslashes and single quotes, so O'Brien becomes O''Brien. null gives null.
	 */
	public static String addEscapeSequence(String value)
	{
		if(value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/** The password of the internal reportadmin user, kept encrypted with AMEncryption. */
	public static String getReportAdminPassword() throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getConnection().prepareStatement("SELECT PASSWORD FROM AM_UserPasswordTable WHERE USERNAME='reportadmin'");
			rs = ps.executeQuery();
			// Returns null when there is no reportadmin row or its PASSWORD is null. Database
			// errors reach the caller.
			if(rs.next() && rs.getString(1) != null)
			{
				return AMEncryption.decrypt(rs.getString(1).trim());
			}
		}
		finally
		{
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
		return null;
	}

	/** Display names of the resources whose ids are listed (comma separated). */
	public static String getResourceNameFromIds(String resourceIds)
	{
		return getCommaSeparatedNames("SELECT DISPLAYNAME FROM AM_ManagedObject WHERE RESOURCEID IN (" + resourceIds + ") ORDER BY DISPLAYNAME");
	}

	/** The first column of the rows of the query, joined by ", ". */
	public static String getCommaSeparatedNames(String query)
	{
		StringBuilder names = new StringBuilder();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = AMConnectionPool.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			// A null value shows as the text "null". An error ends the list and returns the names
			// read so far, or "" if there are none.
			while(rs.next())
			{
				if(names.length() > 0)
				{
					names.append(", ");
				}
				names.append(rs.getString(1));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return names.toString();
	}
}
