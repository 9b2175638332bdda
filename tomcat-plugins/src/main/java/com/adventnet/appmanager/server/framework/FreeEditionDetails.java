package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.AppManagerUtil;

/**
 * The edition the product runs as. Without a licence key it is the trial ("T") for its first
 * TRIAL_DAYS days after installation and the free edition ("F") after that.
 */
public class FreeEditionDetails {

	public static final int TRIAL_DAYS = 30;

	private static FreeEditionDetails details = new FreeEditionDetails();

	public static FreeEditionDetails getFreeEditionDetails() {
		return details;
	}

	/**
	 * Worked out on each call, so the edition turns from "T" to "F" without a restart.
	 */
	public String getUserType() {
		return AppManagerUtil.isDaysCrossedFromInstallation(TRIAL_DAYS) ? "F" : "T";
	}
}
