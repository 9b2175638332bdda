package com.adventnet.appmanager.util;

public class Constants {

	// single sign-on (CAS) is in use when the server is started with -Dam.sso.enabled=true
	public static boolean isSsoEnabled() {
		return Boolean.getBoolean("am.sso.enabled");
	}

	private static boolean newCryptKeyGenerated = false;
	// set when the bundled database's user got a new password
	private static boolean bundledDBPassUpdated = false;

	// whether the installation's crypt key file had to be created (the key is looked up first, creating it when missing)
	public static boolean isNewCryptKeyGenerated() {
		try {
			AMEncryption.getCryptKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newCryptKeyGenerated;
	}

	public static void setNewCryptKeyGenerated(boolean generated) {
		newCryptKeyGenerated = generated;
	}

	public static void setBundledDBPassUpdated(boolean updated) {
		bundledDBPassUpdated = updated;
	}
}
