package com.me.apm.usermanagement.util;

import java.security.MessageDigest;

import com.adventnet.appmanager.util.AMEncryption;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Checks a password against the hash stored for the user: bcrypt, or the older
 * salted hash (hex of the ALGORITHM digest of salt + password).
 */
public class DefaultAuthenticationUtil
{
	public static boolean validateUserPassword(String password, String storedHash, String salt, String algorithm) throws Exception
	{
		if("bcrypt".equalsIgnoreCase(algorithm))
		{
			return BCrypt.checkpw(password, storedHash);
		}
		// A null salt counts as no salt; an algorithm name MessageDigest does not know throws
		// NoSuchAlgorithmException.
		byte[] digest = MessageDigest.getInstance(algorithm).digest(((salt != null ? salt : "") + password).getBytes("UTF-8"));
		// The stored hex is lower-cased before comparing, and isEqual does not stop at the first
		// differing byte.
		return MessageDigest.isEqual(AMEncryption.BASE16_ENCODE(digest).getBytes("UTF-8"), storedHash.toLowerCase().getBytes("UTF-8"));
	}
}
