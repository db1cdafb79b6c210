/*
 * Hashes the UTF-8 bytes of the text with MD5 and gives 32 lower-case hex digits. Every Java
 * platform must support both MD5 and UTF-8, so the two checked exceptions are only rethrown
 * unchecked.
 */
package org.evderel.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes("utf-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns each signed byte into 0 to 255, and %02x pads it to two digits,
				// so 16 bytes give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
