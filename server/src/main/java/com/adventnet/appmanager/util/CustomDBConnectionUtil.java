package com.adventnet.appmanager.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.adventnet.nms.util.DBParamsParser;

public class CustomDBConnectionUtil {

	private Connection connection = null;

	// a connection of its own to the database server of <webnms.rootdir>/conf/database_params.conf, for one query: closeResultSet releases it
	public static CustomDBConnectionUtil getInstance() {
		CustomDBConnectionUtil util = new CustomDBConnectionUtil();
		try {
			DBParamsParser parser = DBParamsParser.getInstance(new File(System.getProperty("webnms.rootdir"), "conf" + File.separator + "database_params.conf"));
			String modules = (String) parser.getURLTable().keys().nextElement();
			Class.forName((String) parser.getDriverNameTable().get(modules));
			util.connection = DriverManager.getConnection(parser.getURL(), parser.getUserName(), parser.getPassword());
		} catch (Exception e) {
			StartUtil.printErrStr("CustomDBConnectionUtil :: unable to connect : " + e.getMessage());
		}
		return util;
	}

	public boolean getConnectionStatus() {
		return connection != null;
	}

	public ResultSet executeQueryStmt(String query) throws Exception {
		try {
			return connection.createStatement().executeQuery(query);
		} catch (Exception e) {
			connection.close();
			throw e;
		}
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement stmt = rs.getStatement();
			rs.close();
			if (stmt != null) {
				Connection con = stmt.getConnection();
				stmt.close();
				con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
