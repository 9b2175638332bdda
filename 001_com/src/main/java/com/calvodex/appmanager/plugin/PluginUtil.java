package com.calvodex.appmanager.plugin;

import java.io.File;

public class PluginUtil {

	// Applications Manager runs as a plug-in of OpManager when OpManager's start-up file is found two levels above the working directory
	public static boolean isPlugin() {
		String opmanHome = System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + ".."; // NO I18N
		return new File(opmanHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "OpManagerStartUp.properties").exists() // NO I18N
				|| new File(opmanHome + File.separator + "conf" + File.separator + "OpManagerStartUp.properties").exists(); // NO I18N
	}
}
