package com.adventnet.nms.applnfw.utils.common;

import com.adventnet.nms.util.NmsUtil;

/**
 * Delegates message lookup to NmsUtil.
 */
public class ApplnMonitorUtil
{
	// the message text for the given key, from the server's resource bundle
	public static String getString(String key)
	{
		return NmsUtil.GetString(key);
	}
}
