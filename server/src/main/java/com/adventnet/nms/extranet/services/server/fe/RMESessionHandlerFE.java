/*
 * Routes client messages to the modules registered for them. Modules register under a module id,
 * and several can share one id in a Vector. receive reads a length-prefixed serialized module id
 * from the payload and hands the same remaining stream to every module under that id. It returns
 * true only if each of them returned true. Modules also use deSerializeObject to decode their own
 * arguments.
 */
package com.adventnet.nms.extranet.services.server.fe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class RMESessionHandlerFE 
{
	private Hashtable moduleHash = null;

	/**
	 * Created lazily by getInstance; the public constructor still allows separate instances, each
	 * with its own registrations.
	 */
	private static RMESessionHandlerFE handle = null;

	public RMESessionHandlerFE()
	{
		moduleHash = new Hashtable();
	}

	public static RMESessionHandlerFE getInstance ()
	{
		if (handle == null)
		{
			handle = new RMESessionHandlerFE();
		}
		return handle;
	}

	public void register(String moduleID, RMEMainSocketSessionFE module)
	{
		// Registering the same module twice adds it twice, so it is then called twice for each
		// message.
		Vector vec = (Vector)moduleHash.get(moduleID);
		if (vec == null)
		{
			vec = new Vector();	
		}
		vec.addElement(module);
		moduleHash.put(moduleID,vec);	
	}

	public void deRegister(String moduleID)
	{
		// Removes every module under the id at once.
		moduleHash.remove(moduleID);
	}

	public void deRegister(String moduleID, RMEMainSocketSessionFE module)
	{
		Vector vec = (Vector)moduleHash.get(moduleID);
		if (vec != null)
		{
			// Removes only the first occurrence. The Vector stays in the map even if it is now
			// empty, and then receive finds no module to call and returns true.
			vec.removeElement(module);	
			moduleHash.put(moduleID,vec);
		}
	}

	public boolean receive(RMESessionFE rmeSession,String sessionID, byte[] payload)
	{
		ByteArrayInputStream bis =null;
		boolean ret=false;
		try
		{
			bis = new ByteArrayInputStream(payload);
			DataInputStream dis = new DataInputStream(bis);
			// Example: a payload that starts with the int 20 takes the next 20 bytes as the
			// serialized module id; the modules read their own data from bis after that.
			int length = dis.readInt();
			byte[] tempArray = new byte[length];
			dis.readFully(tempArray);
			String moduleID = (String)deSerializeObject(tempArray);

			Vector vec = (Vector)moduleHash.get(moduleID);
			if (vec != null)
			{
				// Once any module returns false, allHandled stays false, but the remaining modules
				// are still called.
				boolean allHandled=true;
				int size = vec.size();
				for (int i = 0; i < size; i++)
				{
					ret = ((RMEMainSocketSessionFE)vec.elementAt(i)).receive (rmeSession,sessionID,bis);
					if (allHandled)
					{
						allHandled = ret;
					}
				}
				return allHandled;
			}
			else
			{
				// An unknown module id is reported as not handled.
				bis.close();
				dis.close();
				return false;
			}
		}/* end of try block */
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached only when reading or dispatch throws.
		return false;
		
	}

	// client messages carry module ids and names (String) and RTA keys (Properties); any other class is refused unread
	public static Object deSerializeObject(byte[] bytes) throws Exception
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;java.util.Properties;java.util.Hashtable;java.util.Map$Entry;!*"));
		return ois.readObject();
	}
	

}
