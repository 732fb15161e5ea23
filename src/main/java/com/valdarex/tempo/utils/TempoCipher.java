/*
 * Hashes or encrypts user passwords and encrypts or decrypts other stored passwords. The algorithm
 * name is read from configuration on first use and cached in static fields. User passwords default
 * to MD5 and also accept SM2, SM3 or SM4 through SMCrytpo. Other passwords default to NONE and
 * accept SM2 or SM4 in both directions. Any other name returns the text unchanged.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.smcipher.SMCrytpo;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Tempo的各种加密解密操作
 * </p>
 * 
 */
public class TempoCipher {
	/**
	 * Null means the name has not been read yet; once set, a value stays for the life of the
	 * class, so later configuration changes are not seen.
	 */
	private static String alg = null;
	private static String otherAlg = null;

	/**
	 * 根据配置加密用户密码
	 * 
	 * @param text
	 * @return
	 */
	public static String userPwdEncode(String text) {
		// Null, empty and whitespace-only input is returned as is.
		if (StringUtils.isBlank(text)) {
			return text;
		}
		if (alg == null) {
			// 配置解析
			alg = LoadProperties.getPro("tempo_credential_hash_algorithm_name");
			if (alg == null) {
				alg = "MD5";
			}
		}
		if ("MD5".equals(alg)) {
			return MD5.get(text);
		} else if ("SM2".equals(alg) || "SM3".equals(alg)
				|| "SM4".equals(alg)) {
			try {
				return SMCrytpo.encode(text, alg);
			} catch (Exception e) {
				e.printStackTrace();
				// An encoding failure reaches the caller as an unchecked IllegalStateException.
				throw new IllegalStateException(e);
			}
		} else {
			// NONE 什么都不做
			return text;
		}
	}

	/**
	 * 加密其他需要加密的密码
	 * 
	 * @param plainText
	 * @return cipherText
	 */
	public static String otherPwdEncrypt(String plainText) {
		if (StringUtils.isBlank(plainText)) {
			return plainText;
		}
		if (otherAlg == null) {
			// This cache is shared with otherPwdDecipher, so whichever method runs first loads it.
			otherAlg = LoadProperties.getPro("tempo_other_pwd_encrypt_alg");
			if (otherAlg == null) {
				otherAlg = "NONE";
			}
		}
		if ("NONE".equals(otherAlg)) {
			return plainText;
		} else if ("SM2".equals(otherAlg)
				|| "SM4".equals(otherAlg)) {
			try {
				return SMCrytpo.encode(plainText, otherAlg);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		} else {
			// not support
			return plainText;
		}
	}

	/**
	 * 解密其他密码配置
	 * 
	 * @param cipherText
	 * @return plainText
	 */
	public static String otherPwdDecipher(String cipherText) {
		if (StringUtils.isBlank(cipherText)) {
			return cipherText;
		}
		if (otherAlg == null) {
			otherAlg = LoadProperties.getPro("tempo_other_pwd_encrypt_alg");
			if (otherAlg == null) {
				otherAlg = "NONE";
			}
		}
		if ("NONE".equals(otherAlg)) {
			return cipherText;
		} else if ("SM2".equals(otherAlg)
				|| "SM4".equals(otherAlg)) {
			try {
				return SMCrytpo.decode(cipherText, otherAlg);
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike encryption, a decoding failure returns the input unchanged instead of
				// throwing.
				return cipherText;
			}
		} else {
			// not support
			return cipherText;
		}
	}
}
