/*
 * Decrypts the license serial and keeps its fields in a static map. The class reads the first line
 * of key.tmp when it loads. parsePrivateKey() deserializes an RSA private key from key.dat,
 * decrypts the hex serial in chunks and splits the text into name=value pairs. The overload with
 * an argument tries a new serial: it validates the serial, saves it to key.tmp on success, and
 * re-parses the startup serial on any failure.
 */
package com.valdarex.tempo.base.authority;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.springframework.core.io.ClassPathResource;

/**
 * 私钥解序列号
 *
 */
public class AuthorityLoader {
	/*序列号存放文件名(从classpath读取)*/
    private static final String FILE_NAME = "key.tmp";
    /*存放授权序列号解析后的Map*/
    private static Map<String, String> keyInfo = new HashMap<String, String>();

    /**
     * Set only by the static block; writerToFile does not update it, so a restore always goes back
     * to the serial read at startup.
     */
    private static String seriaNumber = null;

    /*加载序列号存放文件*/
    static {
        ClassPathResource classPathRes = new ClassPathResource(FILE_NAME);

        InputStream in = null;
        BufferedReader br = null;
        try {
            in = classPathRes.getInputStream();
            br = new BufferedReader(new InputStreamReader(in));
            // Only the first line is kept, so the serial must be on one line; an empty file leaves
            // it null.
            seriaNumber = br.readLine();
        } catch (Exception e) {
            // Throwing here makes class initialization fail, so nothing in this class can be used.
            throw new RuntimeException(AuthorityConstants.ERROR_SERIALNUMBER
                    + ": " + e.getMessage());
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void parsePrivateKey() {
        try {
            Object privateKeyObj = readKeyDatFile();
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKeyObj;
            // Fields are added on top of the existing map; entries not present in this text are
            // left in place.
            String plainText = decryptKey(seriaNumber, rsaPrivateKey);
            // 解析序列号信息
            storeKey(plainText);
        } catch (Exception e) {
            throw new RuntimeException(AuthorityConstants.ERROR_SERIALNUMBER
                    + ":" + e.getMessage());
        }
    }
    
    public static Map<String, Object> parsePrivateKey(String keyString) {
        Map<String, Object> map = new HashMap<>();
        try {
        	Object privateKeyObj = readKeyDatFile();
        	RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKeyObj;
        	// The new key is decrypted and validated before it is written, so a bad key never
        	// reaches key.tmp.
        	String plainText = decryptKey(keyString, rsaPrivateKey);
        	// 解析序列号信息
        	storeKey(plainText);
        	// 授权方式，重新校验授权信息
        	AuthorityIdentifier.identifier();
        	// 授权的信息写入磁盘文件key.tmp,若出错会抛异常
        	writerToFile(keyString);
        } catch (Exception e) {
        	// 新的KEY导入出现问题，还原加载原始KEY
        	parsePrivateKey();
        	// The flag/msg map reports the outcome; if the restore itself fails, its
        	// RuntimeException propagates instead.
        	String msg = AuthorityConstants.ERROR_SERIALNUMBER + " : " + e.getMessage();
        	map.put("flag", false);
        	map.put("msg", msg);
        	return map;
        }
        map.put("flag", true);
    	map.put("msg", "更新成功");
		return map;
    }
    
    /**
     * 将序列号写入key.tmp文件
     * @param keyString
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void writerToFile(String keyString) throws FileNotFoundException, IOException {
    	
    	ClassPathResource classPathRes = new ClassPathResource(FILE_NAME);
		// ClassPathResource.getFile needs key.tmp to exist as a file on disk; a resource inside a
		// jar makes it throw, and the caller restores the old key.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(classPathRes.getFile())));
		writer.write(keyString);
	
		writer.flush();
    	writer.close();
    }


    /**
     * 分解序列号明文存放到keyInfo中
     *
     * @param plainText 解密后的序列号明文
     * @throws Exception
     */
    private static void storeKey(String plainText) throws Exception {

        // Fields are separated by "_" and each holds key=value, e.g. name=P_versiontype=2 gives
        // {name=P, versiontype=2}. Items with no "=" are skipped, and for a=b=c only b is kept.
        String[] keys = plainText.split("_");
        for (int i = 0; i < keys.length; i++) {

            String eachItem = keys[i];
            String[] keyValue = eachItem.split("=");
            if(keyValue.length == 1) {
            	continue;
            }
            String key = keyValue[0];
            String value = keyValue[1];

            keyInfo.put(key, value);
        }
    }

    /**
     * 解密，超长的序列号按256个字符分段解密
     */
    private static String decryptKey(String str, RSAPrivateKey priKey) throws Exception {


        // The input is hex text. Over 256 characters it is cut into 256-character (128-byte)
        // chunks, each decrypted on its own and joined as GBK text.
        int maxValue = 256;
        int partValue = 256;
        StringBuffer decstr = new StringBuffer();
        int strLength = str.length();
        if (strLength > maxValue) {
            // E.g. 600 chars gives part 2: chunks 0-256, 256-512, 512-600.
            int part = strLength / partValue;
            for (int i = 0; i <= part; i++) {
                int start = i * partValue;
                int end = (i + 1) * partValue;
                end = (end > strLength) ? strLength : end;
                // An exact multiple, e.g. 512 chars, makes the last pass empty, so it stops here.
                if (start == end) {
                    break;
                }
                String fstr = str.substring(start, end);
                byte[] decByte = decrypt(fstr, priKey);
                decstr.append(new String(decByte, "GBK"));
            }
        } else {
            byte[] decByte = decrypt(str, priKey);
            decstr.append(new String(decByte, "GBK"));
        }
        return decstr.toString();
    }

    private static byte[] decrypt(String message, RSAPrivateKey priKey) throws Exception {
        // The bare "RSA" transformation uses the provider's default mode and padding.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        return cipher.doFinal(toBytes(message));
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0aFF" gives {10, -1}; with an odd length the
     * last character is dropped.
     */
    private static byte[] toBytes(String s) {
        byte[] bytes;
        bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 加载私钥文件，读取返回私钥对象
     * 从jar包中加载
     */
    private static Object readKeyDatFile() {
        Object obj = null;
        InputStream in = null;
        ObjectInputStream input = null;

        try {
            // 私钥文件
            final String PRIVATE_KEY_FILE = "key.dat";
            in = AuthorityIdentifier.class.getClassLoader().getResourceAsStream(PRIVATE_KEY_FILE);
            // key.dat holds a Java-serialized object; the caller casts it to RSAPrivateKey, and a
            // wrong type is reported as an invalid serial.
            input = new ObjectInputStream(in);

            obj = input.readObject();
        } catch (Exception e) {
            throw new RuntimeException("加载密钥失败:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }


    public static String getKeyInfo(String key) {
        return keyInfo.get(key);
    }

    /**
     * Returns the live static map itself, so later storeKey calls change what callers see.
     */
    public static Map<String, String> getKeyInfo() {
        return keyInfo;
    }
}
