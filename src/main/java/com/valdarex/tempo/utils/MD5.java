package com.valdarex.tempo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，32位小写十六进制
 */
public class MD5 {

	/** MD5 of the UTF-8 bytes of the text; null for null. */
	public static String get(String text) {
		if (text == null) {
			return null;
		}
		MessageDigest md = digest();
		return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** MD5 of the whole stream (read to its end, not closed); null when it cannot be read. */
	public static String get(InputStream in) {
		MessageDigest md = digest();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
		} catch (IOException e) {
			return null;
		}
		return hex(md.digest());
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
