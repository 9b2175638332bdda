package com.adventnet.appmanager.util;

import java.security.Security;

/**
 * FIPS mode: on when the BouncyCastle FIPS provider is installed in the JVM.
 */
public class FIPSUtil
{
	public static String getKeyStoreType()
	{
		// BCFKS is the key store type of that provider. Without the provider, PKCS12 is used.
		return Security.getProvider("BCFIPS") != null ? "BCFKS" : "PKCS12";
	}
}
