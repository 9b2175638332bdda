// Stand-in for com.calvodex.metrack.util.TrackerUninstallUtil of the usage tracker: records the
// last step reached (e.g. LoginClicked, LoginSuccess) and its time in metrack/UninstallTracker.properties.
package com.calvodex.metrack.util;

public class TrackerUninstallUtil {

	public static void updateTrackerUninstallFile(String step) {
		synchronized (TrackerUtil.class) {
			java.util.Properties props = TrackerUtil.load("UninstallTracker.properties");
			props.setProperty("LastStep", step);
			props.setProperty(step, String.valueOf(System.currentTimeMillis()));
			TrackerUtil.store(props, "UninstallTracker.properties");
		}
	}
}
