/*
 * Builds the XML body of an API reply as a string. The request URI, response code and message are
 * escaped and placed in a fixed AppManager-response, result, response, message nesting. An error
 * message carries no type attribute; any other message is marked type info.
 */
package com.adventnet.appmanager.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responses of the REST API (/AppManager/xml/..., /AppManager/json/...).
 */
public class APIResponseUtil {

	public static String generateXML(HttpServletRequest request, HttpServletResponse response, String message, String responseCode, boolean isError) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<AppManager-response uri=\"").append(escape(request.getRequestURI())).append("\">\n");
		xml.append("<result>\n<response response-code=\"").append(escape(responseCode)).append("\">\n");
		xml.append(isError ? "<message>" : "<message type=\"info\">").append(escape(message)).append("</message>\n");
		xml.append("</response>\n</result>\n</AppManager-response>");
		return xml.toString();
	}

	/**
	 * A null value becomes empty text. The & is replaced first so entities added later stay
	 * intact: "<" gives "&lt;", not "&amp;lt;".
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
