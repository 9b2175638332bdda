// Stands in for com.adventnet.security.authorization.Coding (WebNMS security): turns a text written in base 62
// (digits 0-9A-Za-z, most significant first) back into the text it encodes.
package com.adventnet.security.authorization;

import java.math.BigInteger;

public class Coding
{
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	public static String convertFromBase(String encoded)
	{
		BigInteger value = BigInteger.ZERO;
		BigInteger base = BigInteger.valueOf(DIGITS.length());
		for (int i = 0; i < encoded.length(); i++)
		{
			value = value.multiply(base).add(BigInteger.valueOf(DIGITS.indexOf(encoded.charAt(i))));
		}
		return new String(value.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
