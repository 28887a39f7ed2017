/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.callatix;

import java.security.MessageDigest;

public class MD5Util {

	private static final String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d",
			"e", "f" };

	private static String byteArrayToHexString(byte b[]) {
		StringBuffer resultSb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff maps the signed byte to 0–255, so both table indexes stay in
			// range; byte -1 becomes 255, written as "ff".
			int n = b[i] & 0xff;
			resultSb.append(hexDigits[n / 16]).append(hexDigits[n % 16]);
		}
		return resultSb.toString();
	}

	/**
	 * 字符串的 MD5（小写十六进制），charsetname 为 "" 时用默认编码
	 */
	public static String MD5Encode(String origin, String charsetname) {
		String resultString = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (charsetname == null || "".equals(charsetname)) {
				resultString = byteArrayToHexString(md.digest(origin.getBytes()));
			} else {
				resultString = byteArrayToHexString(md.digest(origin.getBytes(charsetname)));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Any failure, such as an unknown charset name, is printed and yields "".
		return resultString;
	}
}
