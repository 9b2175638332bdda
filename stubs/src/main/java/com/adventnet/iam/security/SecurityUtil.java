// Stand-in for com.adventnet.iam.security.SecurityUtil of the security filter library (called members only).
package com.adventnet.iam.security;

public class SecurityUtil {

	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			String str = ((String) value).trim();
			return str.length() > 0 && !"null".equalsIgnoreCase(str);
		}
		return true;
	}
}
