package com.adventnet.appmanager.util;

import java.util.Properties;

public class DBSocketConnection {

	// connection properties for an MS SQL login through Kerberos (integrated security)
	public Properties configureKerberosParametersForMSSQL(Properties dbConProp) {
		dbConProp.put("integratedSecurity", "true");
		dbConProp.put("authenticationScheme", "JavaKerberos");
		return dbConProp;
	}
}
