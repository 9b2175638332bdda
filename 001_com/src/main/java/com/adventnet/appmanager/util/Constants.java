package com.adventnet.appmanager.util;

public class Constants {

	// single sign-on (CAS) is in use when the server is started with -Dam.sso.enabled=true
	public static boolean isSsoEnabled() {
		return Boolean.getBoolean("am.sso.enabled");
	}
}
