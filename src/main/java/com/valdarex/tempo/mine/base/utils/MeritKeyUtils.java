/*
 * Loads key text from the classpath when the class is initialized and wraps request parameter maps
 * for transport. When encryption is enabled and a public key was found, the map's JSON is
 * RSA-encrypted and sent under the single key encryptKey. Otherwise, JSON longer than
 * GzipUtils.COMPRESS_SIZE characters is gzip-marked under that same key, and shorter maps pass
 * through untouched. decodeParamsWithPriKey undoes either form and returns maps without that key
 * as they are.
 */
package com.valdarex.tempo.mine.base.utils;

import com.valdarex.tempo.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MeritKeyUtils {
    /**
     * Empty until init finds the /mine-key resource; stays empty if the resource is absent or
     * cannot be read.
     */
    private static String privateKey = "";
    private static String publishKey = "";
    private static Logger log = Logger.getLogger(MeritKeyUtils.class);
    /**
     * Gates the RSA branches of encodeParamsWithPubKey and decodeParamsWithPriKey; while it is
     * false, both use only the gzip path.
     */
    private static Boolean encryptEnabled = false;

    public static final String PARAMS_ENCRYPT_KEYNAME = "encryptKey";

    static {
        init();
    }

    /**
     * Each call rereads both resources and overwrites a key only when its resource is found and
     * read.
     */
    public static void init() {
        InputStream priKeyIn = MeritKeyUtils.class.getResourceAsStream("/mine-key");
        log.info(priKeyIn == null ? "私钥未找到" : "已获取私钥");
        if (priKeyIn != null) {
            try {
                privateKey = IOUtils.toString(priKeyIn);
                priKeyIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        InputStream pubKeyIn = MeritKeyUtils.class.getResourceAsStream("/mine-key.pub");
        log.info(pubKeyIn == null ? "公钥未找到" : "已获取公钥");
        if (pubKeyIn != null) {
            try {
                publishKey = IOUtils.toString(pubKeyIn);
                pubKeyIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getPrivatekey() {
        return privateKey;
    }

    public static String getPublishKey() {
        return publishKey;
    }

    /**
     * Returns either the original map or a new map holding only encryptKey, so callers must send
     * whichever comes back. If encryption fails, the original unencrypted map is returned.
     */
    public static Map encodeParamsWithPubKey(Map params) {
        if (StringUtils.isNotBlank(publishKey) && encryptEnabled) {
            String paramsStr = JSONUtils.object2String(params);
            byte[] data = paramsStr.getBytes(Charsets.UTF_8);
            try {
                byte[] encodedData = RSACoder.encryptByPublicKey(data, publishKey);
                String requestStr = RSACoder.bytesToString(encodedData);

                Map<String, String> map = new HashMap<>();
                map.put(PARAMS_ENCRYPT_KEYNAME, requestStr);

                return map;
            } catch (Exception e) {
                e.printStackTrace();
                return params;
            }
        } else {
            String paramsStr = JSONUtils.object2String(params);
            Map<String, String> map = new HashMap<>();

            // 如果超过2K，启动GZIP压缩
            if(paramsStr != null && paramsStr.length() > GzipUtils.COMPRESS_SIZE) {
                // E.g. JSON of 3000 characters exceeds 2048 and is sent as "GZIP:" plus Base64
                // under encryptKey, while 2048 characters or fewer returns params itself. If
                // compression fails, the plain JSON is stored under encryptKey unmarked.
                String requestStr = GzipUtils.compressAndMarked(paramsStr);
                map.put(PARAMS_ENCRYPT_KEYNAME, requestStr);

                if(log.isDebugEnabled()) {
                    // Original length over compressed length, so values above 1 mean the text
                    // shrank.
                    log.debug("Compress rate : " + (paramsStr.length() * 1.0 / requestStr.length()));
                }

                return map;
            }

            return params;
        }
    }

    /**
     * Encrypts whether or not encryptEnabled is set or a public key was loaded, and returns null
     * on any failure.
     */
    public static String encodeStringWithPubKey(String paramsStr) {
        byte[] data = paramsStr.getBytes(Charsets.UTF_8);
        try {
            byte[] encodedData = RSACoder.encryptByPublicKey(data, publishKey);
            String requestStr = RSACoder.bytesToString(encodedData);

            return requestStr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Maps without encryptKey come back unchanged. Otherwise the value is decrypted when
     * encryption is enabled, or else unmarked from gzip, and the resulting JSON is parsed into a
     * new map.
     */
    public static Map decodeParamsWithPriKey(Map paramsMap) {
        if (paramsMap.containsKey(PARAMS_ENCRYPT_KEYNAME) && encryptEnabled) {
            String encryptStr = (String) paramsMap.get(PARAMS_ENCRYPT_KEYNAME);
            try {
                byte[] encryptData = RSACoder.stringToBytes(encryptStr);
                byte[] decodedData = RSACoder.decryptByPrivateKey(encryptData, getPrivatekey());

                String requestBody = new String(decodedData, Charsets.UTF_8);
                return (Map) JSONUtils.json2JavaBean(requestBody, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
                // If decryption or parsing fails, the still-encrypted map is returned.
                return paramsMap;
            }
        } else {
            // 如果存在压缩，则启动解压
            String encryptStr = (String) paramsMap.get(PARAMS_ENCRYPT_KEYNAME);
            if(encryptStr == null) {
                return paramsMap;
            } else {
                String requestBody = GzipUtils.unmarkCompressed(encryptStr);
                if(log.isDebugEnabled()) {
                    log.debug("Compress rate : " + (requestBody.length() * 1.0 / encryptStr.length()));
                }

                // Only text starting with "{" is parsed as a JSON object; anything else makes the
                // method return null, so callers must handle a null map.
                if(requestBody != null && requestBody.startsWith("{")) {
                    return (Map) JSONUtils.json2JavaBean(requestBody, Map.class);
                } else {
                    log.error("Error decode params with priKey");
                    return null;
                }
            }
        }
    }

    /**
     * Decrypts with the private key loaded by init, not the public key, and returns null on any
     * failure.
     */
    public static String decodeStringWithPubKey(String encryptStr) {
        try {
            byte[] encryptData = RSACoder.stringToBytes(encryptStr);
            byte[] decodedData = RSACoder.decryptByPrivateKey(encryptData, getPrivatekey());
            String requestBody = new String(decodedData, Charsets.UTF_8);
            return requestBody;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Prints the result of decrypting a fixed encoded string with the loaded private key, or null
     * if that fails.
     */
    public static void main(String[] args) {
		String text = "fdsafds玩儿";
		String encodedText = "-107 -118 122 -109 40 109 -42 53 7 112 85 31 " +
				"19 17 -12 -66 50 32 107 124 20 -125 -91 -85 -119 -85 20 -28 -106 -11 54 118 -104 15 123 84 81 -59 -128 " +
				"-24 -12 124 -71 -120 119 125 -95 116 28 -32 -41 -117 -45 53 29 -13 -94 16 -56 8 114 7 -107 118 -110 -91 " +
				"-80 21 -25 114 79 3 64 -79 -50 4 -103 -123 -33 -77 -43 123 -18 7 -101 126 30 -80 -14 111 33 58 110 -2 -20 " +
				"116 -84 28 104 106 -118 -105 -60 -18 84 78 98 -40 90 52 21 -89 -105 -3 76 -62 44 -82 78 -21 14 100 78 110 71 -127 -116 10 ";
		System.out.println(MeritKeyUtils.decodeStringWithPubKey(encodedText));
	}


}
