package com.valdarex.tempo.utils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with up to three keys, matching the pages' des.js strEnc/strDec: the text is cut into
 * blocks of 4 characters (16 bits each, big-endian, the last block padded with zero characters),
 * each block is DES-encrypted with every 4-character piece of the first key, then of the second,
 * then of the third (a piece shorter than 4 is padded with zero characters), and written as 16
 * upper-case hex digits. A blank key is skipped. Decryption drops the zero characters.
 */
public class Des {

	public static String strEnc(String data, String firstKey, String secondKey, String thirdKey) {
		if (data == null) {
			return null;
		}
		List<byte[]> keys = keyBlocks(firstKey, secondKey, thirdKey);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.length(); i += 4) {
			byte[] block = toBlock(data.substring(i, Math.min(i + 4, data.length())));
			for (byte[] key : keys) {
				block = des(Cipher.ENCRYPT_MODE, key, block);
			}
			for (byte b : block) {
				out.append(String.format("%02X", b & 0xFF));
			}
		}
		return out.toString();
	}

	public static String strDec(String data, String firstKey, String secondKey, String thirdKey) {
		if (data == null) {
			return null;
		}
		List<byte[]> keys = keyBlocks(firstKey, secondKey, thirdKey);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i + 16 <= data.length(); i += 16) {
			byte[] block = new byte[8];
			for (int j = 0; j < 8; j++) {
				block[j] = (byte) Integer.parseInt(data.substring(i + 2 * j, i + 2 * j + 2), 16);
			}
			for (int k = keys.size() - 1; k >= 0; k--) {
				block = des(Cipher.DECRYPT_MODE, keys.get(k), block);
			}
			for (int j = 0; j < 8; j += 2) {
				char c = (char) (((block[j] & 0xFF) << 8) | (block[j + 1] & 0xFF));
				if (c != 0) {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	private static List<byte[]> keyBlocks(String... keys) {
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (String key : keys) {
			if (key != null && !key.isEmpty()) {
				for (int i = 0; i < key.length(); i += 4) {
					blocks.add(toBlock(key.substring(i, Math.min(i + 4, key.length()))));
				}
			}
		}
		return blocks;
	}

	/** Up to 4 characters as 8 bytes, each character big-endian, zero-padded. */
	private static byte[] toBlock(String s) {
		byte[] b = new byte[8];
		for (int i = 0; i < s.length(); i++) {
			b[2 * i] = (byte) (s.charAt(i) >> 8);
			b[2 * i + 1] = (byte) s.charAt(i);
		}
		return b;
	}

	private static byte[] des(int mode, byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
