/*
 * Reads the current process id from the JVM runtime name and keeps it in a file for as long as the
 * process runs.
 */
package com.valdarex.tempo.mine.server.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.log4j.Logger;

public class SystemUtils {

	private static final Logger LOG = Logger.getLogger(SystemUtils.class);

	/**
	 * 将当前进程ID保存到flowDir下的.socket文件，进程退出时自动删除
	 * @param flowDir
	 */
	public static void savePid(String flowDir) {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// On common JVMs the runtime name has the form pid@hostname. Without an @ at a position
		// above zero, no pid is taken and no file is written, but the delete hook is still
		// registered.
		int pos = name.indexOf("@");
		String pid = null;
		if(pos > 0){
			pid = name.substring(0, pos);
		}
		final File pidFile = new File(flowDir, ".socket");
		if (pid != null) {
			if (save(pid, pidFile) != null) {
				LOG.info("当前服务进程PID保存成功：" + pid + ", 位置：" + pidFile);
			} else {
				LOG.error("Failed to save PID file: " + pidFile);
			}
		}
		// The hook runs only on orderly JVM shutdown; after a forced kill the file remains.
		Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
            	if(pidFile.exists()){
            		pidFile.delete();
            		System.out.println("Auto delete PID file: " + pidFile);
            	}
            }
        });
	}

	/**
	 * Write failures are printed; null is returned when the file cannot be opened.
	 */
	private static String save(String text, File file) {
		PrintWriter printWriter = null;
		try {
			printWriter = new PrintWriter(file, "utf-8");
			printWriter.write(text);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}

		// The path is also returned after an unsupported-encoding error, which cannot occur for
		// UTF-8 since every Java platform must support it.
		return file.getAbsolutePath();
	}

	/**
	 * 获取当前进程ID
	 * @return
	 */
	public static int getCurrentProcessId() {
        RuntimeMXBean runT = ManagementFactory.getRuntimeMXBean();
        // Throws NumberFormatException when the part before @ is not a number.
        int processId=Integer.parseInt(runT.getName().split("@")[0]);
        return processId;
    }
}
