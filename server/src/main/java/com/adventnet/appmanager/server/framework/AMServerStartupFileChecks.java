package com.adventnet.appmanager.server.framework;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AMServerStartupFileChecks {

	// true when the start-up file is there with content; an empty or missing file is restored from
	// <webnms.rootdir>/backup/configfiles when a copy is kept there, and false tells the caller to read it again
	public static boolean startCheck(String path) {
		File file = new File(path);
		if (file.isFile() && file.length() > 0) {
			return true;
		}
		File backup = new File(System.getProperty("webnms.rootdir"), "backup" + File.separator + "configfiles" + File.separator + file.getName());
		if (backup.isFile() && backup.length() > 0) {
			try {
				FileUtils.copyFile(backup, file);
				System.out.println("AMServerStartupFileChecks :: " + path + " restored from " + backup);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
