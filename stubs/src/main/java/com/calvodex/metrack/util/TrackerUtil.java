// Stand-in for com.calvodex.metrack.util.TrackerUtil of the usage tracker: keeps the time of
// named events in metrack/Tracker.properties (under catalina.base, else the working directory).
package com.calvodex.metrack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TrackerUtil {

	static final File DIR = new File(System.getProperty("catalina.base", "."), "metrack");

	public static void insertTimeforMetrack(String key) {
		synchronized (TrackerUtil.class) {
			Properties props = load("Tracker.properties");
			props.setProperty(key, String.valueOf(System.currentTimeMillis()));
			store(props, "Tracker.properties");
		}
	}

	static Properties load(String name) {
		Properties props = new Properties();
		File file = new File(DIR, name);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	static void store(Properties props, String name) {
		DIR.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(DIR, name))) {
			props.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
