/*
 * Binds one main socket session to the RME_CLIENT module id. Incoming bytes go to
 * RMESessionHandlerFE, which dispatches them by module id, and replies go back through the main
 * session under RME_CLIENT. sendToClient relies on mainSession, which close sets to null.
 */
package com.adventnet.nms.extranet.services.server.fe;

import com.adventnet.nms.startnms.MainSocketSessionFE;
import com.adventnet.nms.startnms.SocketSessionConnectionFE;

public class RMESessionFE implements SocketSessionConnectionFE 
{
	MainSocketSessionFE mainSession;
	static final String MODULEID= "RME_CLIENT";

	public RMESessionFE(MainSocketSessionFE mainSession)
	{
		this.mainSession = mainSession;
		mainSession.registerForResponses(this,MODULEID);
	}

	public boolean receive(String sessionID, byte[] bytes)
	{
		return RMESessionHandlerFE.getInstance().receive (this, sessionID,bytes);
	}

	public void sendToClient(String sessionID, byte[] bytes)
	{
		mainSession.send(MODULEID,sessionID,bytes);
	}

	public void close()
	{
		mainSession = null;
	}
}
