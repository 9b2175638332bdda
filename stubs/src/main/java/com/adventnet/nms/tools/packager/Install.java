// Stands in for the WebNMS packager's com.adventnet.nms.tools.packager.Install: installs a deployment
// described by InstallDetails. Each resource is copied to its destination under the install directory,
// each archive into the classes directory, and the details are recorded in install.properties there.
package com.adventnet.nms.tools.packager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

public class Install
{
	private InstallDetails id;

	public Install(InstallDetails id)
	{
		this.id = id;
	}

	public boolean packageInstall()
	{
		File home = new File(id.installDirectory);
		File classes = home;
		if (id.classDirectory != null)
		{
			classes = new File(id.classDirectory).isAbsolute() ? new File(id.classDirectory) : new File(home, id.classDirectory);
		}
		try
		{
			Vector[] res = id.resources;
			if (res != null && res[0] != null)
			{
				for (int i = 0; i < res[0].size(); i++)
				{
					if (res[1] == null || i >= res[1].size())
					{
						System.err.println("No destination for " + res[0].elementAt(i));
						return false;
					}
					copy(new File(((String) res[0].elementAt(i)).trim()), new File(home, ((String) res[1].elementAt(i)).trim()));
				}
			}
			String archives = "";
			for (int i = 0; id.jars != null && i < id.jars.length; i++)
			{
				File jar = new File(id.jars[i].trim());
				copy(jar, new File(classes, jar.getName()));
				archives += (i > 0 ? "," : "") + jar.getName();
			}
			Properties p = new Properties();
			put(p, "MAIN_CLASS", id.mainScreen);
			put(p, "CLASS_TYPE", id.applicationType);
			put(p, "PANEL_KEY", id.key);
			put(p, "PARAMETERS", id.parameters);
			put(p, "ARCHIVES", archives);
			if (id.deviceSpecific)
			{
				put(p, "DEVICE_TYPE", id.deviceType);
			}
			OutputStream out = new FileOutputStream(new File(home, "install.properties"));
			p.store(out, "Installed by CommandLinePackager");
			out.close();
			return true;
		}
		catch (IOException e)
		{
			System.err.println("Installation error: " + e);
			return false;
		}
	}

	private void copy(File src, File dest) throws IOException
	{
		dest.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void put(Properties p, String name, String value)
	{
		if (value != null)
		{
			p.setProperty(name, value);
		}
	}
}
