package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Checks and look-ups on Applications Manager users.
 */
public class UserUtil
{
	// a user name may be a distinguished name (first login of an LDAP user) but holds no markup, quote or path characters
	private static final Pattern USERNAME_PATTERN = Pattern.compile("[^<>\"'%;()&+\\\\/\\p{Cntrl}]+");
	/**
	 * The whole string must match: letters and digits of any script, and a last label of at least
	 * two letters.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[\\p{L}\\p{N}._%+\\-']+@[\\p{L}\\p{N}.\\-]+\\.[\\p{L}]{2,}");

	/** Users refused at their last login because it was outside their business hours. */
	protected static Vector<String> businessHoursCache = new Vector<String>();

	public static boolean isValidUserName(String userName)
	{
		return userName != null && USERNAME_PATTERN.matcher(userName).matches();
	}

	public static boolean isValidEmail(String email)
	{
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/** The folder that holds the user's own files (reports, dashboards). */
	public static String getUserDirectoryForUserName(String userName)
	{
		// The name is appended as given. When webnms.rootdir is unset, "." is used.
		return System.getProperty("webnms.rootdir", ".") + File.separator + "users" + File.separator + userName;
	}

	public static String getUserGroupNameForIds(String groupIds)
	{
		// groupIds goes into the IN list as written, so it must be a non-empty, comma-separated
		// list of ids.
		return DBQueryUtil.getCommaSeparatedNames("SELECT GROUPNAME FROM AM_USERGROUP_CONFIG WHERE GROUPID IN (" + groupIds + ") ORDER BY GROUPNAME");
	}

	/** Audit entry for a domain user created at its first login. */
	public static void auditForFirstLoginUserCreation(Properties details)
	{
		// The statement is closed by try-with-resources. Failures are only printed.
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("INSERT INTO AM_USERAUDIT (USERNAME,OPERATION,DETAILS,AUDITTIME) VALUES (?,?,?,?)"))
		{
			ps.setString(1, details.getProperty("userName"));
			ps.setString(2, "FirstLoginUserCreation");
			// The domain is read from the key "domianName" as spelled, so callers must set that
			// key. Missing keys print as "null".
			ps.setString(3, "domain=" + details.getProperty("domianName") + ", userId=" + details.getProperty("userId") + ", role=" + details.getProperty("role") + ", restrictedAdmin=" + details.get("restrictedAdmin") + ", usergroup=" + details.getProperty("usergroup") + ", monitorGroup=" + details.getProperty("monitorGroup"));
			ps.setLong(4, System.currentTimeMillis());
			ps.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void addUserToBusinessHoursCache(String userName)
	{
		// One entry per name.
		if(!businessHoursCache.contains(userName))
		{
			businessHoursCache.add(userName);
		}
	}

	public static void removeUserFromBusinessHoursCache(String userName)
	{
		businessHoursCache.remove(userName);
	}

	public static boolean isUserHasBusinessHours(String userName)
	{
		return businessHoursCache.contains(userName);
	}

	/** The business hours check of a login that does not pass the realm (SAML): same rule as the realm's. */
	public static boolean validateBusinessHours(String userName)
	{
		// When the feature is disabled, or for the super admin, the result is true without reading
		// the database.
		if(!DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.businessHours.enabled") || DBUtil.isSuperAdmin(userName))
		{
			return true;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getPreparedStatement("SELECT BH.BUSINESSHOURSID, BH.BUSINESSHOURSTYPE FROM AM_USER_BUSINESSHOURSMAPPER BH JOIN AM_UserPasswordTable UP ON UP.USERID=BH.USERID WHERE UPPER(UP.USERNAME)=?");
			ps.setString(1, userName.toUpperCase());
			rs = AMConnectionPool.executeQuery(ps);
			// Only the first mapping row is checked. A user with no mapping is allowed. A refused
			// user is cached, so the authenticator does not record that failed login as an
			// incorrect password.
			if(rs.next() && !com.adventnet.appmanager.fault.AMThresholdApplier.checkforBussinessHour(rs.getLong(1), rs.getInt(2)))
			{
				addUserToBusinessHoursCache(userName);
				return false;
			}
			removeUserFromBusinessHoursCache(userName);
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		// On an error the login is refused.
		return false;
	}

	public static boolean isUserExist(String userName)
	{
		// A user id of "-1" means there is no such user.
		return !"-1".equals(DBUtil.getUserID(userName));
	}

	public static boolean isDomainUser(String userName)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getPreparedStatement("SELECT DUM.USERID FROM AM_DOMAINUSER_MAPPER DUM JOIN AM_UserPasswordTable UPT ON UPT.USERID=DUM.USERID WHERE UPPER(UPT.USERNAME)=?");
			ps.setString(1, userName.toUpperCase());
			rs = AMConnectionPool.executeQuery(ps);
			// True when at least one domain mapping row exists. Errors give false.
			return rs.next();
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

	/** One row of AM_INCORRECTLOGINDETAILS per refused login: USERNAME, HOSTNAME, BROWSER, OS and the DETAILS key. */
	public static void insertIncorrectLoginDetails(Properties details)
	{
		PreparedStatement ps = null;
		try
		{
			// LOGINTIME is always the current time. Rows whose DETAILS is the incorrect password
			// or incorrect OTP key count toward account lockout in UserSessionHandler.
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_INCORRECTLOGINDETAILS (USERNAME,HOSTNAME,BROWSER,OS,DETAILS,LOGINTIME) VALUES (?,?,?,?,?,?)");
			ps.setString(1, details.getProperty("USERNAME"));
			ps.setString(2, details.getProperty("HOSTNAME"));
			ps.setString(3, details.getProperty("BROWSER"));
			ps.setString(4, details.getProperty("OS"));
			ps.setString(5, details.getProperty("DETAILS"));
			ps.setLong(6, System.currentTimeMillis());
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

	/** True when a user of AM_UserPasswordTable holds the API key (kept encrypted in APIKEY). */
	public static boolean validateAPIKey(String apiKey)
	{
		// The query text must end where a column comparison can follow ("WHERE " or "AND ").
		return getValueForAPIKey("SELECT AM_UserPasswordTable.USERNAME FROM AM_UserPasswordTable WHERE ", apiKey) != null;
	}

	/** The role (GROUPNAME) of the user holding the API key. */
	public static String getUserRoleForAPI(String apiKey)
	{
		// A user in several groups yields the first row returned.
		return getValueForAPIKey("SELECT GROUPNAME FROM AM_UserPasswordTable, AM_UserGroupTable WHERE AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME AND ", apiKey);
	}

	private static String getValueForAPIKey(String query, String apiKey)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = AMConnectionPool.getConnection().prepareStatement(query + com.adventnet.appmanager.db.DBQueryUtil.decodeToString("APIKEY") + "=?");
			ps.setString(1, apiKey);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// An error gives null, the same as an unknown key, so validateAPIKey answers false.
			return null;
		}
		finally
		{
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
