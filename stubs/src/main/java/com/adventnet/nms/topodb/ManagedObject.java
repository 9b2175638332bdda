// Stands in for the WebNMS framework's com.adventnet.nms.topodb.ManagedObject: the base of every
// managed object, keyed by (name, ownerName), with its properties as java.util.Properties.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.DBInterface;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Properties;

public class ManagedObject implements DBInterface, Serializable, Cloneable
{
	private String name = null;
	private String ownerName = null;
	private int status = 5;

	public Properties getProperties()
	{
		Properties props = new Properties();
		if (name != null)
		{
			props.put("name", name);
		}
		if (ownerName != null)
		{
			props.put("ownerName", ownerName);
		}
		props.put("status", String.valueOf(status));
		return props;
	}

	public void setProperties(Properties props)
	{
		if (props.getProperty("name") != null)
		{
			name = props.getProperty("name");
		}
		if (props.getProperty("ownerName") != null)
		{
			ownerName = props.getProperty("ownerName");
		}
		if (props.getProperty("status") != null)
		{
			status = Integer.parseInt(props.getProperty("status"));
		}
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	// the status last stored or set for this object
	public int checkStatus() throws RemoteException
	{
		return status;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName;
	}

	public String getOwnerName()
	{
		return ownerName;
	}
}
