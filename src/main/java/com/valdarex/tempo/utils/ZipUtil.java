package com.valdarex.tempo.utils;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.log4j.Logger;

/**
 * AES加密压缩
 */
public class ZipUtil {

	private static Logger logger = Logger.getLogger(ZipUtil.class);

	/**
	 * Zips a file, or the contents of a folder, into an AES-256 encrypted zip that opens with the
	 * password. An existing zip of that name is replaced. Returns false when zipping fails.
	 */
	public static boolean zip(String src, String dest, String password) {
		File source = new File(src);
		File target = new File(dest);
		if (target.exists() && !target.delete()) {
			logger.error("无法覆盖压缩文件: " + dest);
			return false;
		}
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(EncryptionMethod.AES);
		params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		params.setIncludeRootFolder(false);
		try (ZipFile zip = new ZipFile(target, password.toCharArray())) {
			if (source.isDirectory()) {
				zip.addFolder(source, params);
			} else {
				zip.addFile(source, params);
			}
			return true;
		} catch (Exception e) {
			logger.error("压缩失败: " + src, e);
			return false;
		}
	}
}
