/*
 * Managed object that describes a network service to monitor: its interface, target name and
 * address, port, protocol and version, threshold settings and timeout. getProperties and
 * setProperties turn these fields into string-valued Properties and back, layered on top of
 * ManagedObject's own properties, so the object can be saved and rebuilt from a property set. The
 * string setters ignore null, so they can't clear a field once it is set; the int setters store
 * any value. The protected constructor lets subclasses name an application test class, which
 * getApplicationTestClassName returns.
 */
package com.adventnet.nms.applnfw.discovery.server.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.rmi.RemoteException;
import java.util.Properties;

public  class  InetService  extends  ManagedObject
	{
	
	/**
	 * Null when the object is built with the public constructor.
	 */
	protected String applicationTestClass = null;
	public InetService()
	{
	}
	protected InetService(String applicationTestClass)
	{
		this.applicationTestClass = applicationTestClass;
	}

	private String interfaceName = null;
	private String targetName = null;
	private String targetAddress = null;
	/**
	 * getProperties writes this as the string "0" when it was never set.
	 */
	private int portNo = 0;
	private String protocol = null;
	private String protocolVersion = null;
	private String thresholdName = null;
	private String applyThresholdOver = null;
	/**
	 * Defaults to 5; unlike the string fields, getProperties always writes it.
	 */
	private int timeout = 5;

	public Properties getProperties()
	{
		// Starts from the superclass properties and adds the fields of this class; null string
		// fields are left out, while portNo and timeout are always present as decimal strings.
		Properties props = super.getProperties();
		if(this.getInterfaceName()!=null)
 		{
 			props.put("interfaceName",this.getInterfaceName());
 		}
		if(this.getTargetName()!=null)
 		{
 			props.put("targetName",this.getTargetName());
 		}
		if(this.getTargetAddress()!=null)
 		{
 			props.put("targetAddress",this.getTargetAddress());
 		}
		props.put("portNo",String.valueOf(this.getPortNo()));
		if(this.getProtocol()!=null)
 		{
 			props.put("protocol",this.getProtocol());
 		}
		if(this.getProtocolVersion()!=null)
 		{
 			props.put("protocolVersion",this.getProtocolVersion());
 		}
		if(this.getThresholdName()!=null)
 		{
 			props.put("thresholdName",this.getThresholdName());
 		}
		if(this.getApplyThresholdOver()!=null)
 		{
 			props.put("applyThresholdOver",this.getApplyThresholdOver());
 		}
		props.put("timeout",String.valueOf(this.getTimeout()));

		return props;
	}

	public void setProperties(Properties props)
	{
		// Each recognised key is copied into its field and then removed from the caller's
		// Properties, so the superclass receives only the keys this class does not handle; a
		// missing key leaves its field unchanged.
		String interfaceName = 	props.getProperty("interfaceName");
		if (interfaceName != null)
		{
			this.interfaceName = interfaceName;
			props.remove("interfaceName");
		}
		String targetName = 	props.getProperty("targetName");
		if (targetName != null)
		{
			this.targetName = targetName;
			props.remove("targetName");
		}
		String targetAddress = 	props.getProperty("targetAddress");
		if (targetAddress != null)
		{
			this.targetAddress = targetAddress;
			props.remove("targetAddress");
		}
		String portNo = 	props.getProperty("portNo");
		if (portNo != null)
		{
			// A value that is not numeric makes Integer.parseInt throw NumberFormatException, and
			// then the later keys and the superclass call are never processed.
			this.portNo = Integer.parseInt(portNo);
			props.remove("portNo");
		}
		String protocol = 	props.getProperty("protocol");
		if (protocol != null)
		{
			this.protocol = protocol;
			props.remove("protocol");
		}
		String protocolVersion = 	props.getProperty("protocolVersion");
		if (protocolVersion != null)
		{
			this.protocolVersion = protocolVersion;
			props.remove("protocolVersion");
		}
		String thresholdName = 	props.getProperty("thresholdName");
		if (thresholdName != null)
		{
			this.thresholdName = thresholdName;
			props.remove("thresholdName");
		}
		String applyThresholdOver = 	props.getProperty("applyThresholdOver");
		if (applyThresholdOver != null)
		{
			this.applyThresholdOver = applyThresholdOver;
			props.remove("applyThresholdOver");
		}
		String timeout = 	props.getProperty("timeout");
		if (timeout != null)
		{
			this.timeout = Integer.parseInt(timeout);
			props.remove("timeout");
		}
		// Runs last, after the keys of this class have been removed.
		super.setProperties(props);
	}


	public Object clone()
	{
		return super.clone();
	}
	public int checkStatus() throws RemoteException
	{
		return super.checkStatus();
	}

/**
 * Null is ignored and the previous value is kept; the other string setters below work the same
 * way.
 */
public void setInterfaceName(String interfaceName)
{
	if(interfaceName!= null)
	{
		this.interfaceName =interfaceName ;
	}
}

public String getInterfaceName(){
	return this.interfaceName;
}

public void setTargetName(String targetName)
{
	if(targetName!= null)
	{
		this.targetName =targetName ;
	}
}

public String getTargetName(){
	return this.targetName;
}

public void setTargetAddress(String targetAddress)
{
	if(targetAddress!= null)
	{
		this.targetAddress =targetAddress ;
	}
}

public String getTargetAddress(){
	return this.targetAddress;
}

/**
 * No range check is made, so zero or a negative value is stored as given.
 */
public void setPortNo(int portNo)
{
	this.portNo = portNo;
}

public int getPortNo(){
	return this.portNo;
}

public void setProtocol(String protocol)
{
	if(protocol!= null)
	{
		this.protocol =protocol ;
	}
}

public String getProtocol(){
	return this.protocol;
}

public void setProtocolVersion(String protocolVersion)
{
	if(protocolVersion!= null)
	{
		this.protocolVersion =protocolVersion ;
	}
}

public String getProtocolVersion(){
	return this.protocolVersion;
}

public void setThresholdName(String thresholdName)
{
	if(thresholdName!= null)
	{
		this.thresholdName =thresholdName ;
	}
}

public String getThresholdName(){
	return this.thresholdName;
}

public void setApplyThresholdOver(String applyThresholdOver)
{
	if(applyThresholdOver!= null)
	{
		this.applyThresholdOver =applyThresholdOver ;
	}
}

public String getApplyThresholdOver(){
	return this.applyThresholdOver;
}

public void setTimeout(int timeout)
{
	this.timeout = timeout;
}

public int getTimeout(){
	return this.timeout;
}



	public String getApplicationTestClassName(){
		return applicationTestClass;
	}

}
