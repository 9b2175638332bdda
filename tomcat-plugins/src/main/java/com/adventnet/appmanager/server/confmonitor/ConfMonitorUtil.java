package com.adventnet.appmanager.server.confmonitor;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Configurable monitor types (monitors defined by configuration): rows of AM_CONFMONITOR_TYPES.
 */
public class ConfMonitorUtil {

	// the type name of a configurable monitor type given by its type or display name, null if it is none
	public static String getConfMonitorTypeName(String type) {
		if (type == null) {
			return null;
		}
		// There is no ORDER BY, so when several rows match, whichever the database returns first
		// wins. A database error is printed and also gives null.
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("select TYPENAME from AM_CONFMONITOR_TYPES where TYPENAME=? or DISPLAYNAME=?")) {
			ps.setString(1, type);
			ps.setString(2, type);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString("TYPENAME") : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
