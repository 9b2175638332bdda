// Stands in for the WebNMS framework's com.adventnet.nms.startnms.SocketSessionConnectionFE:
// gets the frames a client sends to the module id it registered for.
package com.adventnet.nms.startnms;

public interface SocketSessionConnectionFE
{
	public boolean receive(String sessionID, byte[] bytes);

	public void close();
}
