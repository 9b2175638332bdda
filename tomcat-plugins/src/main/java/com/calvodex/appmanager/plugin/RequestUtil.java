package com.calvodex.appmanager.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Facts of the OpManager installation that hosts Applications Manager as a plugin,
 * read from its conf/product.conf (OpManager home: two folders above webnms.rootdir, as in
 * PluginUtil): build.number, and apikey.crypt.key, the Base64 AES key that OpManager
 * encrypts its users' API keys with.
 */
public class RequestUtil
{
	private static Properties getOPMProductConf() throws Exception
	{
		String opmHome = PluginUtil.getOpManagerHome();
		Properties props = new Properties();
		// The file is read on every call. A missing file throws FileNotFoundException.
		try(FileInputStream in = new FileInputStream(opmHome + File.separator + "conf" + File.separator + "product.conf"))
		{
			props.load(in);
		}
		return props;
	}

	public static long getOPMVersion() throws Exception
	{
		// A missing property throws NullPointerException, and a non-numeric one throws
		// NumberFormatException.
		return Long.parseLong(getOPMProductConf().getProperty("build.number").trim());
	}

	public static String getDecryptionKeyForOpmApikey() throws Exception
	{
		// A missing property throws NullPointerException.
		return getOPMProductConf().getProperty("apikey.crypt.key").trim();
	}
}
