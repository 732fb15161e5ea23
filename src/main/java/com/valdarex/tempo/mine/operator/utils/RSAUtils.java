package com.valdarex.tempo.mine.operator.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA encryption of Kafka messages: the writer encrypts with the public key, the reader decrypts
 * with the private key. Keys are Base64 text (X.509 public key, PKCS#8 private key, PEM header and
 * footer lines allowed); messages longer than one block are encrypted block by block, and the
 * cipher text travels as Base64 text.
 */
public class RSAUtils {

	private static final String ALGORITHM = "RSA";

	public static RSAPublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(decodeKey(publicKey)));
	}

	public static RSAPrivateKey getPrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return (RSAPrivateKey) KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKey)));
	}

	public static String publicEncrypt(String data, RSAPublicKey publicKey) {
		// PKCS#1 v1.5 padding takes 11 bytes of each block.
		byte[] out = doFinal(Cipher.ENCRYPT_MODE, publicKey, data.getBytes(StandardCharsets.UTF_8), blockBytes(publicKey) - 11);
		return Base64.encodeBase64String(out);
	}

	public static String privateDecrypt(String data, RSAPrivateKey privateKey) {
		byte[] out = doFinal(Cipher.DECRYPT_MODE, privateKey, Base64.decodeBase64(data), blockBytes(privateKey));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static byte[] decodeKey(String key) throws InvalidKeySpecException {
		if (key == null) {
			throw new InvalidKeySpecException("no key");
		}
		return Base64.decodeBase64(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
	}

	private static int blockBytes(Key key) {
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private static byte[] doFinal(int mode, Key key, byte[] data, int blockSize) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length; offset += blockSize) {
				out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			}
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
					+ " failed: " + e.getMessage(), e);
		}
	}
}
