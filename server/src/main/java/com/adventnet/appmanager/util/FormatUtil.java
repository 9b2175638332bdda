package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FormatUtil {

	private static ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

	// the text of an i18n key, or the key itself when the bundle does not have it
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, String value) {
		return getString(key, new Object[] { value });
	}

	public static String getString(String key, Object[] args) {
		String text = getString(key);
		if (text.equals(key) || args == null) {
			return text;
		}
		return MessageFormat.format(text, args);
	}

	public static String hideSensitiveDataForLog(String data) {
		if (data == null) {
			return null;
		}
		return data.replaceAll("(?i)(apikey|password|passwd|token|secret)=[^&]*", "$1=****");
	}
}
