// Stand-in for com.calvodex.metrack.util.TrackerErrorUtil of the usage tracker: counts each error
// message per type in metrack/TrackerErrorLog.properties (under catalina.base, else the working directory).
package com.calvodex.metrack.util;

public class TrackerErrorUtil {

	public static void insertorUpdateErrorLogDetails(String errorMessage, String errorType) {
		String key = errorType + " | " + errorMessage;
		synchronized (TrackerUtil.class) {
			java.util.Properties props = TrackerUtil.load("TrackerErrorLog.properties");
			props.setProperty(key, String.valueOf(Integer.parseInt(props.getProperty(key, "0")) + 1));
			TrackerUtil.store(props, "TrackerErrorLog.properties");
		}
	}
}
