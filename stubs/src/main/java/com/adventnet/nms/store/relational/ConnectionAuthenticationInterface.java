// Stands in for the WebNMS framework's com.adventnet.nms.store.relational.ConnectionAuthenticationInterface:
// a class named as "ConnectionAuthInterface" in conf/interfaces.conf that is handed each new database connection.
package com.adventnet.nms.store.relational;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionAuthenticationInterface
{
	public void authenticateConnection(Connection con) throws SQLException;
}
