// Stands in for the WebNMS packager's com.adventnet.nms.tools.packager.InstallDetails:
// what CommandLinePackager read from a deployment descriptor, for Install.
package com.adventnet.nms.tools.packager;

import java.util.Vector;

public class InstallDetails
{
	String installDirectory;
	String classDirectory;
	String mainScreen;
	String applicationType;
	String key;
	String[] jars;
	String parameters;
	Vector[] resources;
	String deviceType;
	boolean deviceSpecific;

	public void setInstallDirectory(String dir)
	{
		installDirectory = dir;
	}

	public void setClassDirectory(String dir)
	{
		classDirectory = dir;
	}

	public void setMainScreen(String mainClass)
	{
		mainScreen = mainClass;
	}

	public void setApplicationType(String type)
	{
		applicationType = type;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setJars(String[] jars)
	{
		this.jars = jars;
	}

	public void setParameters(String params)
	{
		parameters = params;
	}

	// [0] source files, [1] their destinations under the install directory
	public void setResouceArray(Vector[] resources)
	{
		this.resources = resources;
	}

	public void setDeviceType(String type)
	{
		deviceType = type;
	}

	public void setDeviceSpecific(boolean specific)
	{
		deviceSpecific = specific;
	}
}
