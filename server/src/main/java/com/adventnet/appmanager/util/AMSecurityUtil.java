package com.adventnet.appmanager.util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;

public class AMSecurityUtil {

	// custom attributes of the action rules in the security rules file that the product reads
	private static ArrayList<String> supportedCustomAttr = new ArrayList<String>(Arrays.asList("deny-operation", "skip-bad-input-encoding", "json-error-response", "description"));

	public static String getNormalizedRequestPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int semicolon = uri.indexOf(';');
		if (semicolon != -1) {
			uri = uri.substring(0, semicolon);
		}
		try {
			return new URI(null, null, uri.replaceAll("/{2,}", "/"), null).normalize().getPath();
		} catch (Exception e) {
			return uri;
		}
	}

	public static String getRequestURIForURLRuleLookup(HttpServletRequest request, SecurityFilterProperties filterProps) {
		return getNormalizedRequestPath(request);
	}

	public static boolean isRestAPIServletURL(HttpServletRequest request) {
		String uri = getNormalizedRequestPath(request);
		return uri.startsWith("/AppManager/xml/") || uri.startsWith("/AppManager/json/");
	}

	public static boolean isRestAPIV3URL(String uri) {
		return uri != null && uri.startsWith("/api/v3/");
	}

	public static boolean isRestAPIClientV3URL(String uri) {
		return uri != null && uri.startsWith("/client/api/v3/");
	}

	public static boolean isAPIV3(String uri) {
		return isRestAPIV3URL(uri) || isRestAPIClientV3URL(uri);
	}

	public static boolean isEmberURL(String uri) {
		return uri != null && uri.startsWith("/ember/");
	}

	public static ArrayList<String> getSupportedCustomAttr() {
		return supportedCustomAttr;
	}

	public static void setResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
		response.setHeader("X-Frame-Options", "SAMEORIGIN");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("X-XSS-Protection", "1; mode=block");
		if (request.isSecure()) {
			response.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
		}
	}

	// cross-origin requests are allowed for the origins listed (comma separated) in -Dam.cors.allowedorigins
	public static void setCorsPolicyHeaders(HttpServletResponse response, HttpServletRequest request) {
		String origin = request.getHeader("Origin");
		if (origin != null && Arrays.asList(System.getProperty("am.cors.allowedorigins", "").split("\\s*,\\s*")).contains(origin)) {
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Vary", "Origin");
		}
	}

	// an operation the security rules deny goes to the access restricted page
	public static void redirectUnAuthorizedReq(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) throws IOException {
		response.sendRedirect(request.getContextPath() + "/jsp/formpages/AccessRestricted.jsp");
	}

	private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	// a random text of the given length made of letters and digits (passwords of the database users)
	public static String getAlphaNumericValue(int length) {
		return getRandomText(ALPHA_NUMERIC, length);
	}

	// a random text of the given number of hex digits (API keys, tokens)
	public static String getRandomHexString(int length) {
		return getRandomText("0123456789abcdef", length);
	}

	private static String getRandomText(String characters, int length) {
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(characters.charAt(random.nextInt(characters.length())));
		}
		return sb.toString();
	}

	// true when the path climbs out of its folder with ../ or ..\
	public static boolean checkPathTraversal(String path) {
		return path != null && (path.contains("../") || path.contains("..\\"));
	}

	// the mail address as shown on the login page: the first two letters of the name, then asterisks (al***@example.com)
	public static String maskEmail(String email) {
		int at = email == null ? -1 : email.indexOf('@');
		if (at < 0) {
			return email;
		}
		return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
	}
}
