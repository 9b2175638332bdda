package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Look-ups in the Applications Manager user and global configuration tables.
 */
public class DBUtil
{
	/** user name -> user id of the users known to this server (see getUserID). */
	protected static Hashtable<String, String> userIdMapping = new Hashtable<String, String>();

	/** The super admin is the administrator created at installation: user id 1. */
	public static boolean isSuperAdmin(String userName)
	{
		// A lookup failure gives "-1", which is never the super admin.
		return "1".equals(getUserID(userName));
	}

	/** @return the trimmed VALUE of the AM_GLOBALCONFIG row NAME=name, defaultValue if there is none (or it is null) */
	public static String getGlobalConfigValue(String name, String defaultValue)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// A row whose VALUE is only blanks returns "", not defaultValue.
			ps = AMConnectionPool.getPreparedStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME=?");
			ps.setString(1, name);
			rs = AMConnectionPool.executeQuery(ps);
			if(rs.next() && rs.getString(1) != null)
			{
				return rs.getString(1).trim();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return defaultValue;
	}

	public static boolean getGlobalConfigValueasBoolean(String name)
	{
		// Only "true", in any case, gives true. A missing row gives false.
		return "true".equalsIgnoreCase(getGlobalConfigValue(name, "false"));
	}

	public static void updateUserMapping(String userName, String userId)
	{
		userIdMapping.put(userName, userId);
	}

	/** @return the user id of the user (as a string), -1 if there is no such user */
	public static String getUserID(String userName)
	{
		// The cache is keyed by the name exactly as given, while the database match ignores case,
		// so "Admin" and "admin" are cached separately. A null name throws here.
		String userId = userIdMapping.get(userName);
		if(userId != null)
		{
			return userId;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getConnection().prepareStatement("SELECT USERID FROM AM_UserPasswordTable WHERE UPPER(USERNAME)=?");
			ps.setString(1, userName.toUpperCase());
			rs = ps.executeQuery();
			if(rs.next())
			{
				userId = rs.getString(1);
				userIdMapping.put(userName, userId);
				return userId;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		// Misses and errors are not cached, so the next call queries the database again.
		return "-1";
	}

	public static boolean hasGlobalConfigValue(String name)
	{
		// A row with a null VALUE counts as absent.
		return getGlobalConfigValue(name, null) != null;
	}

	public static void insertIntoGlobalConfig(String name, String value)
	{
		PreparedStatement ps = null;
		try
		{
			ps = AMConnectionPool.getConnection().prepareStatement("INSERT INTO AM_GLOBALCONFIG (NAME,VALUE) VALUES (?,?)");
			ps.setString(1, name);
			ps.setString(2, value);
			// Errors are only logged. Callers cannot tell whether the row was written.
			ps.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeResultSetandPrepStmt(null, ps);
		}
	}
}
