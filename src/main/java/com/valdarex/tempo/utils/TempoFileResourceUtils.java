/*
 * Builds paths under a "tempo3" directory in the user's home and creates directories as they are
 * asked for. It also derives per-id log file names inside the "logs" subdirectory. The log path
 * getters create the directories but never the files.
 */
package com.valdarex.tempo.utils;

import java.io.File;

/**
 * Tempo执行过程中所用到的操作系统磁盘资源工具类
 * 
 */
public class TempoFileResourceUtils {

	/**
	 * 获取Tempo管理系统所要使用到的磁盘资源存放地址 例如： /home/aaa/tempo3
	 * 调用程序可以在次目录下的自由创建资源存放目录文件
	 * 
	 * @return
	 */
	public static String getSupportResoucesDir() {
		String userTmpDir = System.getProperty("user.home");
		// E.g. a home of /home/u gives /home/u/tempo3.
		String tempDir = userTmpDir + File.separator + "tempo3";
		File file = new File(tempDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return tempDir;
	}

	/**
	 * 资源目录下的子目录
	 * 
	 * @param subPath
	 * @return
	 */
	public static String getSupportResoucesDir(String subPath) {
		// mkdirs also creates any missing parent directories, so subPath may hold several levels.
		String path = getSupportResoucesDir() + File.separator + subPath;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * 获取操作系统日志文件的存放目录
	 * 
	 * @return
	 */
	public static String getLogsDir() {
		return getSupportResoucesDir("logs");
	}

	/**
	 * 根据logid构建standerror的日志文件路径
	 * 
	 * @param logid
	 * @return
	 */
	public static String getStdErrorLogPath(String logid) {
		// E.g. logid "42" gives <home>/tempo3/logs/42_stderror.log.
		return getLogsDir() + File.separator + logid + "_stderror.log";
	}

	/**
	 * 根据logid构建standOut的日志文件路径
	 * 
	 * @param logid
	 * @return
	 */
	public static String getStdOutLogPath(String logid) {
		return getLogsDir() + File.separator + logid + "_stdout.log";
	}

	/**
	 * 根据指定的logid，获取方便抓取yarnlog的文件路径
	 * 
	 * @param logid
	 * @return
	 */
	public static String getYarnLogPath(String logid) {
		return getLogsDir() + File.separator + logid + "_yarn.log";
	}
}
