// Stands in for the WebNMS framework's com.adventnet.nms.util.PureUtils: the server's root directory (ends with a separator).
package com.adventnet.nms.util;

public class PureUtils
{
	public static String rootDir = System.getProperty("webnms.rootdir", ".") + "/";
}
