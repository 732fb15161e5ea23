package com.valdarex.tempo.mine.operator.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES encryption of Kafka messages with a shared password (the first 8 bytes of its UTF-8 form
 * are the key): the cipher text travels as Base64 text.
 */
public class DESUtils {

	private static final String ALGORITHM = "DES";

	public static String encrypt(String data, String password) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key(password));
			return Base64.encodeBase64String(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES encryption failed: " + e.getMessage(), e);
		}
	}

	public static String decrypt(String data, String password) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key(password));
			return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("DES decryption failed: " + e.getMessage(), e);
		}
	}

	private static SecretKey key(String password) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(password.getBytes(StandardCharsets.UTF_8)));
	}
}
