// Stands in for the WebNMS framework's com.adventnet.nms.util.NmsUtil: message texts, server parameters,
// the interfaces list of the root directory and the server's relational API (set by the server when it starts).
package com.adventnet.nms.util;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class NmsUtil
{
	public static RelationalAPI relapi = null;
	public static Properties serverParams = new Properties();
	static ResourceBundle bundle = null;
	private static String aimRoot = ".";

	public static String GetString(String key)
	{
		if (bundle != null && key != null && bundle.containsKey(key))
		{
			return bundle.getString(key);
		}
		return key;
	}

	// reads conf/serverparameters.conf ("name value" lines) of the root directory when it is there
	public static void readServerParams() throws IOException
	{
		File file = new File(PureUtils.rootDir, "conf/serverparameters.conf");
		if (file.exists())
		{
			serverParams = load(file);
		}
	}

	public static void setAIM_ROOT(String root)
	{
		aimRoot = root;
	}

	// conf/interfaces.conf of the root set with setAIM_ROOT: "ConnectionAuthInterface <class>" and the like
	public static Properties loadInterfacesList()
	{
		File file = new File(aimRoot, "conf/interfaces.conf");
		try
		{
			return file.exists() ? load(file) : new Properties();
		}
		catch (IOException e)
		{
			System.err.println("Unable to read " + file + " : " + e);
			return new Properties();
		}
	}

	private static Properties load(File file) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			p.load(in);
		}
		return p;
	}
}
