package com.valdarex.tempo.mine.cloud.deployer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 部署工具：文本读取、按名称模式查找jar、替换旧jar包
 */
public class DeployUtils {

	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * 读取流中的全部行（UTF-8），读完关闭流；读取失败时返回已读到的行
	 */
	public static List<String> readStream(InputStream in) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * 目录下以suffix结尾、且文件名匹配某个名称模式（*为任意字符，如hadoop-common-*.jar）的文件
	 */
	public static List<File> getChildrenFiles(String dirPath, String suffix, Collection<String> namePatterns) {
		List<File> files = new ArrayList<File>();
		File[] children = new File(dirPath).listFiles();
		if (children == null) {
			return files;
		}
		for (File child : children) {
			String name = child.getName();
			if (child.isFile() && name.endsWith(suffix)) {
				for (String pattern : namePatterns) {
					if (name.matches(pattern.replace("*", "(.*)"))) {
						files.add(child);
						break;
					}
				}
			}
		}
		return files;
	}

	/**
	 * 删除目标目录中的旧包：与新包同名的保留，其余删除
	 */
	public static void deleteRedundantFile(File[] targetFiles, List<File> newFiles) {
		if (targetFiles == null) {
			return;
		}
		for (File target : targetFiles) {
			boolean same = false;
			for (File newFile : newFiles) {
				if (newFile.getName().equals(target.getName())) {
					same = true;
					break;
				}
			}
			if (!same && target.delete()) {
				System.out.println("文件" + target.getAbsolutePath() + "已删除");
			}
		}
	}

	/**
	 * 复制文件到目录；目录下已有同名文件时不复制，返回false
	 */
	public static boolean copyFileToDirectory(File srcFile, File dir) throws IOException {
		File target = new File(dir, srcFile.getName());
		if (target.exists()) {
			return false;
		}
		dir.mkdirs();
		Files.copy(srcFile.toPath(), target.toPath());
		return true;
	}
}
