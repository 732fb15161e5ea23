package com.valdarex.tempo.mine.base.utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA加解密（公钥加密、私钥解密），按密钥长度分段处理。密钥为Base64编码（X509公钥、PKCS8私钥，可带PEM头尾）。
 */
public class RSACoder {

    private static final String KEY_ALGORITHM = "RSA";

    public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
        Key publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodeKey(key)));
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding takes 11 bytes of each block.
        return doFinalInBlocks(cipher, data, modulusBytes(publicKey) - 11);
    }

    public static byte[] decryptByPrivateKey(byte[] data, String key) throws Exception {
        Key privateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decodeKey(key)));
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return doFinalInBlocks(cipher, data, modulusBytes(privateKey));
    }

    /**
     * Bytes as signed decimal numbers, each followed by a space: {-107, 122} gives "-107 122 ".
     */
    public static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(b).append(' ');
        }
        return sb.toString();
    }

    public static byte[] stringToBytes(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return new byte[0];
        }
        String[] parts = trimmed.split("\\s+");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = Byte.parseByte(parts[i]);
        }
        return data;
    }

    private static byte[] decodeKey(String key) {
        return Base64.decodeBase64(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    private static int modulusBytes(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doFinalInBlocks(Cipher cipher, byte[] data, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
