/*
 * Runs one phantomjs screenshot process and blocks until it exits or a time limit passes. Two
 * threads drain the child's output and error streams while the calling thread polls every 5
 * seconds for the child's PID among running "phantomjs" processes. The result is true once that
 * PID is gone, and false if the process could not be started, the wait timed out or the thread was
 * interrupted; in the last two cases the process is killed first.
 */
package com.valdarex.tempo.portal.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PrintscreenUtil {
	
	private static String loginWay = null;
	public static boolean capture(String filePath, String userId, String password, String contextPath, String[] urls, String token) {	
		
		Process process = ProcessUtils.createCapture(filePath, userId, password, contextPath, urls, token);
		if (process != null) { 
			// 开启子线程清空缓存，避免进入阻塞状态，有可能内存会占满
			new Thread(new ClearStream(process.getInputStream())).start();
			new Thread(new ClearStream(process.getErrorStream())).start();
			// 检查process是否执行完毕，如果执行中，循环等待 
			int currentPid = ProcessUtils.getProPid(process);
			// Counts 5-second sleeps. The limit is checked before each sleep, so the kill happens
			// on the pass after the 2161st sleep, about 3 hours in.
			int inTimeout = 0;
			while (true) {
				boolean exist = false;
				// 最多等3小时（2160次，每次5s）
				if (inTimeout > 2160) {
					// 截图超时，杀掉此次截图的进程，返回false
					ProcessUtils.killProcessByPid(currentPid);
					return false;
				} else {
					try {
						inTimeout++;
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e) {
						ProcessUtils.killProcessByPid(currentPid);
						// The interrupt flag is set again after the kill so that callers can still
						// see the interrupt.
						Thread.currentThread().interrupt();
						return false;
					}
				}
				// Exit is detected by the PID missing from the name lookup, not by waitFor. A null
				// list from an unsupported platform counts as "not found", so the method returns
				// true after the first sleep.
				List<Integer> pidList = ProcessUtils.getProcessPidByName("phantomjs");
				if (pidList != null && pidList.size() > 0) {
					for (Integer pid : pidList) {
						if (pid != null && pid.equals(currentPid)) {
							exist = true;
							break;
						}
					}
				}
				if (!exist) {
					return true;
				}
			}
		}
		return false;
	}

	
	
	/**
	 * Reads lines and discards them until end of stream, then closes the stream whether reading
	 * ended normally or with an IOException.
	 */
	public static class ClearStream implements Runnable {

		private InputStream inputStream;

		public ClearStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public void run() {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
