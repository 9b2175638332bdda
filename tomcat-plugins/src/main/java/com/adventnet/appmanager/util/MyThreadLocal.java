package com.adventnet.appmanager.util;

/**
 * The user on whose behalf the current thread works (audit entries, user language).
 */
public class MyThreadLocal
{
	/**
	 * Each thread sees only its own value. A pooled thread keeps the last name set until it is set
	 * again.
	 */
	private static final ThreadLocal<String> userName = new ThreadLocal<String>();

	public static void setUserName(String name)
	{
		userName.set(name);
	}
}
