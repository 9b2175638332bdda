// Stands in for the WebNMS framework's com.adventnet.nms.store.relational.RelationalUtil: the column alias of a
// property name (conf/RelationalAliases.conf of the root directory, "name alias" lines; a name without alias is its own column).
package com.adventnet.nms.store.relational;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class RelationalUtil
{
	private static Properties aliases = new Properties();

	public static void init(RelationalAPI relapi)
	{
		File file = new File(PureUtils.rootDir, "conf/RelationalAliases.conf");
		if (!file.exists())
		{
			return;
		}
		try (InputStream in = new FileInputStream(file))
		{
			aliases.load(in);
		}
		catch (Exception e)
		{
			System.err.println("Unable to read " + file + " : " + e);
		}
	}

	private static java.util.Hashtable columns = new java.util.Hashtable();	// column (lower case) -> property name asked for

	public static String getAlias(String name)
	{
		String alias = aliases.getProperty(name, name);
		columns.put(alias.toLowerCase(), name);
		return alias;
	}

	// the property name of a column, as given to getAlias before (databases may change the case of column names)
	public static String getPropertyName(String column)
	{
		String name = (String) columns.get(column.toLowerCase());
		return name != null ? name : column;
	}
}
