package com.calvodex.appmanager.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class PluginUtil {

	// OpManager's home: two folders above the working directory (webnms.rootdir)
	public static String getOpManagerHome() {
		// Example: rootdir "/opt/app" gives "/opt/app/../..". If the property is unset, the path
		// starts with "null".
		return System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + ".."; // NO I18N
	}

	// Applications Manager runs as a plug-in of OpManager when OpManager's start-up file is found two levels above the working directory
	public static boolean isPlugin() {
		String opmanHome = getOpManagerHome();
		// The start-up file is accepted in either the nested conf location or the flat conf
		// location.
		return new File(opmanHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "OpManagerStartUp.properties").exists() // NO I18N
				|| new File(opmanHome + File.separator + "conf" + File.separator + "OpManagerStartUp.properties").exists(); // NO I18N
	}

	// a connection to OpManager's own database: url, username and password of its conf/database_params.conf
	public static Connection getOpManagerDBConnection() throws Exception {
		String opmanHome = getOpManagerHome();
		Properties params = new Properties();
		BufferedReader in = new BufferedReader(new FileReader(opmanHome + File.separator + "conf" + File.separator + "database_params.conf")); // NO I18N
		try {
			// Each line is split on whitespace: the first word is the key and the second is the
			// value. Lines with fewer than two words or starting with '#' are skipped. A repeated
			// key keeps its last value. Words after the second are dropped, so a value cannot
			// contain spaces.
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (words.length > 1 && !words[0].startsWith("#")) {
					params.setProperty(words[0], words[1]);
				}
			}
		} finally {
			in.close();
		}
		// A missing key passes null to DriverManager.
		return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password")); // NO I18N
	}

	/**
	 * Accepts null. Close errors are printed, not thrown.
	 */
	public static void closeOpManagerDBConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
