// Stands in for the WebNMS server's FE socket server: accepts client connections,
// makes each a MainSocketSessionFE and tells every registered SocketServerConnectionFE of it.
package com.adventnet.nms.startnms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class ServerSocketFE extends Thread
{
	private ServerSocket serverSocket;
	private Vector listeners = new Vector();

	public ServerSocketFE(int port) throws IOException
	{
		serverSocket = new ServerSocket(port);
	}

	public void registerForResponses(SocketServerConnectionFE connection)
	{
		listeners.addElement(connection);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				MainSocketSessionFE mainSession = new MainSocketSessionFE(serverSocket.accept());
				for (int i = 0; i < listeners.size(); i++)
				{
					((SocketServerConnectionFE)listeners.elementAt(i)).init(mainSession);
				}
				mainSession.start();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				return;
			}
		}
	}
}
