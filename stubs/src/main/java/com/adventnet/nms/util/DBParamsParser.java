// Stands in for the WebNMS framework's com.adventnet.nms.util.DBParamsParser (as patched by Applications Manager):
// reads conf/database_params.conf. Lines "<key> <value> <ModuleNames>" (drivername, url, username, password or
// encryptedpassword) give the connection of the comma separated modules named last; "ro_username=", "ro_password="
// (or "ro_encryptedpassword="), "su_username=", "su_password=" (or "su_encryptedpassword=") and
// "updatedbuser=" / "updaterouser=" / "updatesuuser=" give the read-only user, the superuser and the update flags.
// Encrypted values are decrypted with the product's com.adventnet.appmanager.util.AMEncryption.decrypt(String).
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DBParamsParser
{
	private static DBParamsParser instance = null;
	// kept across re-reads: CreateSchema sets it before it reads the file again
	private static String oldSUPassword = null;

	private Hashtable urlTable = new Hashtable();
	private Hashtable driverNameTable = new Hashtable();
	private Hashtable userNameTable = new Hashtable();
	private Hashtable passwordTable = new Hashtable();
	private String url, userName, password, roUserName, roPassword, suUserName, suPassword;
	private boolean updateDBUser, updateROUser, updateSUUser;

	public static synchronized DBParamsParser getInstance(File file) throws Exception
	{
		if (instance == null)
		{
			instance = new DBParamsParser(file);
		}
		return instance;
	}

	public static synchronized DBParamsParser getLatestInstance(File file) throws Exception
	{
		instance = new DBParamsParser(file);
		return instance;
	}

	private DBParamsParser(File file) throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				String key = st.nextToken();
				int eq = key.indexOf('=');
				if (eq != -1)
				{
					readSetting(key.substring(0, eq).trim(), line.substring(line.indexOf('=') + 1).trim());
					continue;
				}
				String value = st.hasMoreTokens() ? st.nextToken() : "";
				String modules = st.hasMoreTokens() ? st.nextToken() : "AppModules";
				if (key.equals("drivername"))
				{
					driverNameTable.put(modules, value);
				}
				else if (key.equals("url"))
				{
					urlTable.put(modules, value);
					url = (url == null) ? value : url;
				}
				else if (key.equals("username"))
				{
					userNameTable.put(modules, value);
					userName = (userName == null) ? value : userName;
				}
				else if (key.equals("password") || key.equals("encryptedpassword"))
				{
					value = key.equals("password") ? value : decrypt(value);
					passwordTable.put(modules, value);
					password = (password == null) ? value : password;
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	private void readSetting(String key, String value) throws Exception
	{
		if (key.equals("ro_username")) roUserName = value;
		else if (key.equals("ro_password")) roPassword = value;
		else if (key.equals("ro_encryptedpassword")) roPassword = decrypt(value);
		else if (key.equals("su_username")) suUserName = value;
		else if (key.equals("su_password")) suPassword = value;
		else if (key.equals("su_encryptedpassword")) suPassword = decrypt(value);
		else if (key.equals("updatedbuser")) updateDBUser = Boolean.parseBoolean(value);
		else if (key.equals("updaterouser")) updateROUser = Boolean.parseBoolean(value);
		else if (key.equals("updatesuuser")) updateSUUser = Boolean.parseBoolean(value);
	}

	private static String decrypt(String value) throws Exception
	{
		if (value.length() == 0)
		{
			return value;
		}
		return (String) Class.forName("com.adventnet.appmanager.util.AMEncryption").getMethod("decrypt", new Class[]{String.class}).invoke(null, new Object[]{value});
	}

	public Hashtable getURLTable() { return urlTable; }
	public Hashtable getDriverNameTable() { return driverNameTable; }
	public Hashtable getUserNameTable() { return userNameTable; }
	public Hashtable getPasswordTable() { return passwordTable; }
	public String getURL() { return url; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public String getROUserName() { return roUserName; }
	public String getROPassword() { return roPassword; }
	public String getSUUserName() { return suUserName; }
	public String getSUPassword() { return suPassword; }
	public boolean isUpdateDBUser() { return updateDBUser; }
	public boolean isUpdateROUser() { return updateROUser; }
	public boolean isUpdateSUUser() { return updateSUUser; }
	public String getOldSUPassword() { return oldSUPassword; }
	public void setOldSUPassword(String pass) { oldSUPassword = pass; }
}
