package com.adventnet.appmanager.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Applications Manager logs: AMLog (general) and SecurityFilter (security filter errors),
 * written through java.util.logging (in Tomcat: its logging.properties).
 */
public class AMLog {

	private static final Logger AMLOG = Logger.getLogger("AMLog");
	private static final Logger FILTERLOG = Logger.getLogger("SecurityFilter");

	/**
	 * java.util.logging drops FINE records unless the logger and its handler allow FINE. The
	 * default setup logs only INFO and above.
	 */
	public static void debug(String message) {
		AMLOG.log(Level.FINE, message);
	}

	public static void logFilterDebug(String message) {
		FILTERLOG.log(Level.FINE, message);
	}

	public static void logFilterINFO(String message) {
		FILTERLOG.log(Level.INFO, message);
	}
}
