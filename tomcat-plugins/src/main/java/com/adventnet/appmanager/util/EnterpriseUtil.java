package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Enterprise edition: the role of this server (conf/AMServer.properties, am.server.type)
 * and the key that the Admin Server handed this server when it registered
 * (AM_GLOBALCONFIG, ENTERPRISE_SERVER_KEY). A server that never registered has no key.
 */
public class EnterpriseUtil
{
	public static boolean isAdminServer()
	{
		// A missing am.server.type reads as "", so such a server is not the admin server. Case and
		// surrounding spaces are ignored.
		return "ADMIN".equalsIgnoreCase(Constants.getAMServerProperties().getProperty("am.server.type", "").trim());
	}

	public static boolean authenticateKey(String key, boolean logFailure)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getConnection().prepareStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME='ENTERPRISE_SERVER_KEY'");
			rs = ps.executeQuery();
			// Only the first row is compared. A missing row or a null key gives false. A null
			// stored VALUE throws, is caught below and also gives false.
			if(rs.next() && key != null && MessageDigest.isEqual(rs.getString(1).getBytes("UTF-8"), key.getBytes("UTF-8")))
			{
				return true;
			}
			if(logFailure)
			{
				System.err.println("EnterpriseUtil :: authenticateKey() :: the key does not match the key of this server");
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
		return false;
	}
}
