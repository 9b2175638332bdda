// Stands in for the WebNMS server's com.adventnet.nms.startnms.MainSocketSessionFE: one client connection of the
// FE socket server. Each frame (an int length, then an NmsPDU of module id, session id and bytes) goes to the
// SocketSessionConnectionFE registered for its module id; send() writes a frame back to the client.
package com.adventnet.nms.startnms;

import com.adventnet.nms.protocol.NmsPDU;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class MainSocketSessionFE extends Thread
{
	private Socket socket;
	private DataOutputStream out;
	private Hashtable connections = new Hashtable();

	public MainSocketSessionFE(Socket socket) throws IOException
	{
		this.socket = socket;
		out = new DataOutputStream(socket.getOutputStream());
	}

	public void registerForResponses(SocketSessionConnectionFE connection, String moduleID)
	{
		connections.put(moduleID, connection);
	}

	public synchronized void send(String moduleID, String sessionID, byte[] bytes)
	{
		try
		{
			byte[] frame = NmsPDU.serializeNmsPDU(new NmsPDU(moduleID, sessionID, bytes));
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
		}
		catch (IOException ex)
		{
			System.err.println("Unable to send to the client of module " + moduleID + " : " + ex);
		}
	}

	public void run()
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true)
			{
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				NmsPDU pdu = NmsPDU.deSerializeNmsPDU(frame);
				SocketSessionConnectionFE connection = (SocketSessionConnectionFE)connections.get(pdu.id);
				if (connection != null)
				{
					connection.receive(pdu.requestId, pdu.data);
				}
			}
		}
		catch (EOFException ex)
		{
			// the client closed the connection
		}
		catch (IOException ex)
		{
			System.err.println("Client connection closed : " + ex);
		}
		for (Enumeration e = connections.elements(); e.hasMoreElements();)
		{
			((SocketSessionConnectionFE)e.nextElement()).close();
		}
		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
		}
	}
}
