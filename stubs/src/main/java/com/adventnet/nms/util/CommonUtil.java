// Stands in for the WebNMS framework's com.adventnet.nms.util.CommonUtil: file opening and Java serialization of message objects.
package com.adventnet.nms.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

public class CommonUtil
{
	public static InputStream openFile(File file) throws IOException
	{
		return new FileInputStream(file);
	}

	public static byte[] serializeObject(Object obj) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.close();
		return baos.toByteArray();
	}
}
