package com.me.apm.usermanagement.util;

import com.adventnet.appmanager.util.DBUtil;

/**
 * SAML single sign on settings (rows of AM_GLOBALCONFIG).
 */
public class SAMLUtil {

	/** @return the product URL the identity provider sends the users back to */
	public static String getServerURL() {
		// Empty string when the row is missing.
		return DBUtil.getGlobalConfigValue("am.saml.serverurl", ""); //No I18N
	}

	/** @return false when SAML is on and the users may not log in any other way */
	public static boolean isOtherAuthAllowed(String userName) {
		// With no allowotherauth row, other logins stay allowed even while SAML is enabled.
		return !DBUtil.getGlobalConfigValueasBoolean("am.saml.enabled") //No I18N
				|| "true".equalsIgnoreCase(DBUtil.getGlobalConfigValue("am.saml.allowotherauth", "true")); //No I18N
	}
}
