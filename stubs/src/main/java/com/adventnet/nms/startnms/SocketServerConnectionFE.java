// Stands in for the WebNMS framework's com.adventnet.nms.startnms.SocketServerConnectionFE:
// told of every new client connection of the FE socket server.
package com.adventnet.nms.startnms;

public interface SocketServerConnectionFE
{
	public void init(MainSocketSessionFE mainSession);
}
