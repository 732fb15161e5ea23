package com.valdarex.tempo.logmanagement.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 日志导出导入用的zip压缩与解压
 */
public class ZipUtils {

	/**
	 * 压缩文件或文件夹：文件夹的内容按相对于该文件夹的路径写入zip
	 *
	 * @param srcPath     要压缩的文件或文件夹
	 * @param zipPath     zip文件存放的文件夹，不能在srcPath之内
	 * @param zipFileName zip文件名
	 */
	public static void zip(String srcPath, String zipPath, String zipFileName) throws IOException {
		File src = new File(srcPath);
		File zipDir = new File(zipPath);
		if (src.isDirectory() && zipDir.getCanonicalFile().toPath().startsWith(src.getCanonicalFile().toPath())) {
			throw new IOException("zip folder must not lie in the folder being zipped: " + zipPath);
		}
		zipDir.mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(zipDir, zipFileName)))) {
			if (src.isDirectory()) {
				writeEntries(zos, src, "");
			} else {
				writeEntry(zos, src, src.getName());
			}
		}
	}

	private static void writeEntries(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				writeEntries(zos, f, prefix + f.getName() + "/");
			} else {
				writeEntry(zos, f, prefix + f.getName());
			}
		}
	}

	private static void writeEntry(ZipOutputStream zos, File file, String name) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			IOUtils.copy(in, zos);
		}
		zos.closeEntry();
	}

	/**
	 * 解压zip文件
	 *
	 * @param zipFilePath        zip文件
	 * @param unzipPath          解压到的文件夹
	 * @param includeZipFileName true时解压到unzipPath下以zip文件名(去掉扩展名)命名的子文件夹，false时直接解压到unzipPath
	 */
	public static void unzip(String zipFilePath, String unzipPath, boolean includeZipFileName) throws IOException {
		File zipFile = new File(zipFilePath);
		File dest = new File(unzipPath);
		if (includeZipFileName) {
			String name = zipFile.getName();
			int dot = name.lastIndexOf('.');
			dest = new File(dest, dot > 0 ? name.substring(0, dot) : name);
		}
		dest.mkdirs();
		String destPath = dest.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				if (!target.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}
}
