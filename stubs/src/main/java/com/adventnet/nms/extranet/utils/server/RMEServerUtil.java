// Stands in for the WebNMS framework's com.adventnet.nms.extranet.utils.server.RMEServerUtil:
// which server modules (APPLNFW, APPLNIMPL, ...) have finished initializing.
package com.adventnet.nms.extranet.utils.server;

import java.util.Hashtable;

public class RMEServerUtil
{
	private static Hashtable modules = new Hashtable();

	public static boolean getIsModuleInitialized(String moduleName)
	{
		return Boolean.TRUE.equals(modules.get(moduleName));
	}

	public static void setIsModuleInitialized(String moduleName, boolean initialized)
	{
		modules.put(moduleName, Boolean.valueOf(initialized));
	}
}
