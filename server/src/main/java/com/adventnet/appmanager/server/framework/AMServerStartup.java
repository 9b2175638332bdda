package com.adventnet.appmanager.server.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class AMServerStartup {

	public static void consolePrintStr(String str) {
		System.out.println(str);
	}

	// the start-up error page: <webnms.rootdir>/logs/AMErrorPage.html, shown to the user in place of the server
	public static void openErrorPage(String message) {
		File page = new File(System.getProperty("webnms.rootdir"), "logs" + File.separator + "AMErrorPage.html");
		page.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(page)) {
			out.write(("<html><body><h3>Applications Manager could not start</h3>" + message + "</body></html>").getBytes(StandardCharsets.UTF_8));
			System.out.println("Error page : " + page.getCanonicalPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// start-up cannot go on: the server stops
	public static void shutdownApm() {
		System.out.println("Shutting down Applications Manager");
		System.exit(1);
	}
}
