/*
 * Singleton that registers with the front-end server socket. For each main socket session passed
 * to init, it creates an RMESessionFE bound to that session. getInstance is synchronized, so only
 * one registration takes place.
 */
package com.adventnet.nms.extranet.services.server.fe;

import com.adventnet.nms.startnms.MainSocketSessionFE;
import com.adventnet.nms.startnms.SocketServerConnectionFE;
import com.adventnet.nms.util.PureServerUtilsFE;

public class RMEServerFE implements SocketServerConnectionFE
{
	private static RMEServerFE serverFE = null;

	private RMEServerFE()
	{
		PureServerUtilsFE.serverSocketFE.registerForResponses(this);
	}

	public static synchronized RMEServerFE getInstance()
	{
		if (serverFE == null)
		{
			serverFE = new RMEServerFE();
		}

		return serverFE;
	}

	public void init(MainSocketSessionFE mainSession)
	{
		// The session registers itself with mainSession in its constructor; no reference to it is
		// kept here.
		new RMESessionFE(mainSession);
	}
}
