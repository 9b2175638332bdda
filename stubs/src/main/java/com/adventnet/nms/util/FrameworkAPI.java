// Stands in for the WebNMS framework's com.adventnet.nms.util.FrameworkAPI: loads the server's message bundle used by NmsUtil.GetString.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class FrameworkAPI
{
	// the bundle is conf/NmsResources.properties under the root directory; without it the English keys are the texts
	public static void initializeResourceBundle()
	{
		File file = new File(PureUtils.rootDir, "conf/NmsResources.properties");
		if (!file.exists())
		{
			return;
		}
		try (InputStream in = new FileInputStream(file))
		{
			NmsUtil.bundle = new PropertyResourceBundle(in);
		}
		catch (Exception e)
		{
			System.err.println("Unable to load the resource bundle " + file + " : " + e);
		}
	}
}
