package com.me.apm.server.audit;

import java.net.InetAddress;

/**
 * Host, browser and OS of a login, as written into the audit rows.
 */
public class AuditUtil {

	/** A login from this machine is recorded under the machine's name, not the loopback address. */
	public static String changeLoopBackAddress(String host) {
		// Any failure to resolve host, or to find the machine's own name, leaves host as given;
		// null is returned as null.
		try {
			if (host != null && InetAddress.getByName(host).isLoopbackAddress()) {
				return InetAddress.getLocalHost().getHostName();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return host;
	}

	/**
	 * Order matters: agents with Edg/, Edge/ or OPR/ also carry Chrome/ and Safari/, and agents
	 * with Chrome/ carry Safari/, so the rarer tokens are tested first.
	 */
	public static String getBrowserNameFromUserAgent(String userAgent) {
		if (userAgent == null) {
			return "Unknown"; //No I18N
		}
		if (userAgent.contains("Edg/") || userAgent.contains("Edge/")) {
			return "Edge"; //No I18N
		} else if (userAgent.contains("OPR/") || userAgent.contains("Opera")) {
			return "Opera"; //No I18N
		} else if (userAgent.contains("Firefox/")) {
			return "Firefox"; //No I18N
		} else if (userAgent.contains("Chrome/")) {
			return "Chrome"; //No I18N
		} else if (userAgent.contains("Safari/")) {
			return "Safari"; //No I18N
		} else if (userAgent.contains("MSIE") || userAgent.contains("Trident/")) {
			return "Internet Explorer"; //No I18N
		}
		return "Unknown"; //No I18N
	}

	public static String getOSFromUserAgent(String userAgent) {
		if (userAgent == null) {
			return "Unknown"; //No I18N
		}
		// Android agents also contain Linux, and iPhone or iPad agents also contain Mac OS, so
		// those are tested before the general names.
		if (userAgent.contains("Windows")) {
			return "Windows"; //No I18N
		} else if (userAgent.contains("Android")) {
			return "Android"; //No I18N
		} else if (userAgent.contains("iPhone") || userAgent.contains("iPad")) {
			return "iOS"; //No I18N
		} else if (userAgent.contains("Mac OS")) {
			return "Mac OS"; //No I18N
		} else if (userAgent.contains("Linux")) {
			return "Linux"; //No I18N
		}
		return "Unknown"; //No I18N
	}
}
