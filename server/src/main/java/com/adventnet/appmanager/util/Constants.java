package com.adventnet.appmanager.util;

public class Constants {

	// the settings of ../conf/AMServer.properties (beside <webnms.rootdir>); none when the file cannot be read
	public static java.util.Properties getAMServerProperties() {
		java.util.Properties props = new java.util.Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(System.getProperty("webnms.rootdir") + java.io.File.separator + ".." + java.io.File.separator + "conf" + java.io.File.separator + "AMServer.properties")) {
			props.load(in);
		} catch (Exception e) {
			// no settings
		}
		return props;
	}

	// single sign-on (CAS) is in use when ../conf/AMServer.properties says am.sso.enabled=true
	public static boolean isSsoEnabled() {
		return "true".equalsIgnoreCase(getAMServerProperties().getProperty("am.sso.enabled"));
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
