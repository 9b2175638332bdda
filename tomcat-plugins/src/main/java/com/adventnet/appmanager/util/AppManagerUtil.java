package com.adventnet.appmanager.util;

/**
 * Per-user settings of the Applications Manager web client.
 */
public class AppManagerUtil
{
	/** The current request thread now works for (and speaks the language of) the logged in user. */
	public static void changeLanguageThread(String userName)
	{
		MyThreadLocal.setUserName(userName);
	}

	/**
	 * @return true once more than the given days passed since installation: the time of the
	 * InstallationTime row of AM_GLOBALCONFIG, written by the first call after installation.
	 */
	public static boolean isDaysCrossedFromInstallation(int days)
	{
		String installationTime = DBUtil.getGlobalConfigValue("InstallationTime", null);
		if(installationTime == null)
		{
			// The first call stores the current time. If the insert fails and the re-read finds no
			// row, the default "0" counts from the epoch, so the result is true.
			DBUtil.insertIntoGlobalConfig("InstallationTime", String.valueOf(System.currentTimeMillis()));
			installationTime = DBUtil.getGlobalConfigValue("InstallationTime", "0");
		}
		// 24L forces long arithmetic. 30 days is 2,592,000,000 ms, which exceeds the int range.
		return System.currentTimeMillis() - Long.parseLong(installationTime) > days * 24L * 60 * 60 * 1000;
	}
}
