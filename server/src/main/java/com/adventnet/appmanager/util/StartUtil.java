package com.adventnet.appmanager.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartUtil {

	// start-up messages, with the time they were written
	public static void printStr(String str) {
		System.out.println(stamp() + str);
	}

	public static void printErrStr(String str) {
		System.err.println(stamp() + str);
	}

	private static String stamp() {
		return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] ";
	}
}
