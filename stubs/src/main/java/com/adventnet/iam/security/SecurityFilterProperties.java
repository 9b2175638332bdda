// Stand-in for com.adventnet.iam.security.SecurityFilterProperties of the security filter library:
// reads the security rules file WEB-INF/security.xml of a web application, e.g.
// <security><urls><url path="/x.do" method="get,post" operation-param="method" operation-value="delete" deny-operation="true">
// <param name="id" regex="[0-9]+" max-len="10"/></url></urls></security>
package com.adventnet.iam.security;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

	private static HashMap<String, SecurityFilterProperties> instances = new HashMap<String, SecurityFilterProperties>();

	private HashMap<String, URLRule> urlRules = new HashMap<String, URLRule>();

	public static synchronized SecurityFilterProperties getInstance(String contextPath) {
		SecurityFilterProperties props = instances.get(contextPath);
		if (props == null) {
			props = new SecurityFilterProperties(new File(contextPath, "WEB-INF" + File.separator + "security.xml"));
			instances.put(contextPath, props);
		}
		return props;
	}

	private SecurityFilterProperties(File rulesFile) {
		if (!rulesFile.exists()) {
			return;
		}
		try {
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rulesFile).getElementsByTagName("url");
			for (int i = 0; i < urls.getLength(); i++) {
				ActionRule rule = new ActionRule((Element) urls.item(i));
				URLRule urlRule = urlRules.get(rule.getPath());
				if (urlRule == null) {
					urlRule = new URLRule();
					urlRules.put(rule.getPath(), urlRule);
				}
				urlRule.addActionRule(rule);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read security rules " + rulesFile, e);
		}
	}

	public URLRule getURLRule(String path) {
		return path == null ? null : urlRules.get(path);
	}
}
