// Stands in for the WebNMS framework's com.adventnet.nms.util.PureServerUtilsFE:
// holds the FE socket server that NmsMainFE starts.
package com.adventnet.nms.util;

import com.adventnet.nms.startnms.ServerSocketFE;

public class PureServerUtilsFE
{
	public static ServerSocketFE serverSocketFE = null;
}
