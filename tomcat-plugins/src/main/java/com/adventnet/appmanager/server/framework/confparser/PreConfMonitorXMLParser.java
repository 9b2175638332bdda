/*
 * Parses the XML file into a map from each monitor element's type attribute to its displayname
 * attribute. A missing file gives an empty map, and a parse failure is printed rather than thrown,
 * so the caller gets whatever was read before the failure.
 */
package com.adventnet.appmanager.server.framework.confparser;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the pre-configured monitor types of conf/PreConfMonitors.xml (under the Applications Manager home):
 * <PreConfMonitors><monitor type="..." displayname="..."/></PreConfMonitors>
 */
public class PreConfMonitorXMLParser {

	/**
	 * A relative path, so it resolves against the process's working directory.
	 */
	private File confFile = new File("conf" + File.separator + "PreConfMonitors.xml");

	// monitor type -> display name
	public HashMap<String, String> getPreConfMonitorListSupported() {
		HashMap<String, String> monitors = new HashMap<String, String>();
		if (!confFile.exists()) {
			return monitors;
		}
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFile).getElementsByTagName("monitor");
			for (int i = 0; i < list.getLength(); i++) {
				Element monitor = (Element) list.item(i);
				// Duplicate types keep the display name of the last such element.
				monitors.put(monitor.getAttribute("type"), monitor.getAttribute("displayname"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return monitors;
	}
}
