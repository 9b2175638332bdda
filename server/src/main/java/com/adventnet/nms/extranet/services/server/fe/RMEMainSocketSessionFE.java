/*
 * Contract for a module that takes the rest of a client message after its module id and returns
 * whether it handled it.
 */
package com.adventnet.nms.extranet.services.server.fe;

import java.io.ByteArrayInputStream;

public interface RMEMainSocketSessionFE 
{
	public boolean receive(RMESessionFE rmeSession, String sessionID, ByteArrayInputStream bis);
}
