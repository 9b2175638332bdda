package com.adventnet.appmanager.server.framework;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.adventnet.appmanager.util.Constants;
import com.adventnet.nms.util.DBParamsParser;

public class AMAutomaticPortChanger {

	// writes the database host and port of conf/database_params.conf into ../conf/AMServer.properties (am.db.host, am.db.port)
	public static void updateHostDetails() throws Exception {
		String rootDir = System.getProperty("webnms.rootdir");
		String url = DBParamsParser.getInstance(new File(rootDir, "conf" + File.separator + "database_params.conf")).getURL();
		URI uri = new URI(url.substring("jdbc:".length()));
		File props = new File(rootDir + File.separator + ".." + File.separator + "conf" + File.separator + "AMServer.properties");
		List<String> lines = new ArrayList<String>(FileUtils.readLines(props, StandardCharsets.UTF_8));
		setProperty(lines, "am.db.host", uri.getHost());
		setProperty(lines, "am.db.port", String.valueOf(uri.getPort()));
		FileUtils.writeLines(props, StandardCharsets.UTF_8.name(), lines);
	}

	private static void setProperty(List<String> lines, String name, String value) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(name + "=")) {
				lines.set(i, name + "=" + value);
				return;
			}
		}
		lines.add(name + "=" + value);
	}

	// am.tfauthentication.disabled=true in ../conf/AMServer.properties turns two factor authentication off whatever the product settings say
	public static boolean isTfauthenticationDisabled() {
		return Boolean.parseBoolean(Constants.getAMServerProperties().getProperty("am.tfauthentication.disabled", "false"));
	}
}
