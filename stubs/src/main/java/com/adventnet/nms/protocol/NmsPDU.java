// Stands in for the WebNMS framework's com.adventnet.nms.protocol.NmsPDU: a message of the server's socket protocol
// (an id, a request id and the data bytes) and its byte form.
package com.adventnet.nms.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NmsPDU
{
	public String id;
	public String requestId;
	public byte[] data;

	public NmsPDU(String id, String requestId, byte[] data)
	{
		this.id = id;
		this.requestId = requestId;
		this.data = data;
	}

	public static byte[] serializeNmsPDU(NmsPDU pdu) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(pdu.id);
		dos.writeUTF(pdu.requestId);
		dos.writeInt(pdu.data.length);
		dos.write(pdu.data);
		dos.flush();
		return baos.toByteArray();
	}

	public static NmsPDU deSerializeNmsPDU(byte[] bytes) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		String id = dis.readUTF();
		String requestId = dis.readUTF();
		byte[] data = new byte[dis.readInt()];
		dis.readFully(data);
		return new NmsPDU(id, requestId, data);
	}
}
