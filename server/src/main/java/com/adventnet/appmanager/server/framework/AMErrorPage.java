package com.adventnet.appmanager.server.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AMErrorPage {

	public static String getOListDiv(String title, List<String> items) {
		StringBuilder sb = new StringBuilder("<div><b>").append(title).append("</b><ol>");
		for (String item : items) {
			sb.append("<li>").append(item).append("</li>");
		}
		return sb.append("</ol></div>").toString();
	}

	public static String getQLinksDiv(String title, Map<String, String> links) {
		StringBuilder sb = new StringBuilder("<div><b>").append(title).append("</b><ul>");
		for (Map.Entry<String, String> link : links.entrySet()) {
			sb.append("<li><a href=\"").append(link.getKey()).append("\" target=\"_blank\">").append(link.getValue()).append("</a></li>");
		}
		return sb.append("</ul></div>").toString();
	}

	// the action taken at start-up, appended to logs/startup_action.txt
	public static void writeStartupAction(String action) {
		append("startup_action.txt", new Date() + " : " + action);
	}

	// the reason start-up stopped, kept in logs/apm_startup_details.txt
	public static void updateAPMStartupDetailsFile(String details) {
		append("apm_startup_details.txt", new Date() + " : " + details);
	}

	private static void append(String name, String line) {
		File file = new File(System.getProperty("webnms.rootdir"), "logs" + File.separator + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
