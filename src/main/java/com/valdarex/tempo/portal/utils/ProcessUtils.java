/*
 * Starts, lists and kills operating-system processes for phantomjs screenshot capture, with
 * Windows and Linux branches chosen through JNA's Platform. Loading the class kills every
 * phantomjs process already running. createCapture builds the phantomjs command from
 * PHANTOMJS_HOME and the web application's capture folder. getProcessPidByName and
 * killProcessByPid work by running tasklist/pidof and taskkill/kill as helper processes, and each
 * helper is closed and waited on through closeProcess.
 */
package com.valdarex.tempo.portal.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcessUtils {

	private static Logger logger = Logger.getLogger(ProcessUtils.class);
	/**
	 * Read once when the class loads. createCapture appends the executable name to it, so an unset
	 * variable yields a path beginning with "null".
	 */
	private static String phantomjs_home = System.getenv("PHANTOMJS_HOME");
	
	
	static {
		// 终结所有遗留的 phantomjs进程
		List<Integer> pidList =  getProcessPidByName("phantomjs");
		// Runs on the first use of the class, for example the first capture call, before any new
		// process is started. A null result from an unsupported platform is treated as an empty
		// list.
		if (pidList == null) {
			pidList = new ArrayList<>();
		}
		for (Integer pid : pidList) {
			killProcessByPid(pid);
		}
		if (pidList.size() > 0) {
			logger.info(String.format("终止遗留截图进程:%s", pidList));
		} else {
			logger.info(String.format("无遗留截图进程，不用终止"));
		}
	}
	
	/**
	 * 根据名称查找PID
	 * @param processName
	 * @return
	 */
	public static List<Integer> getProcessPidByName(String processName) {
		List<Integer> pidList = new ArrayList<>();
		Runtime r = Runtime.getRuntime();  
        Process proc = null;
        String command = "";
		try {
			if (Platform.isWindows()) {
				command = "cmd.exe /c tasklist";  
		        proc = r.exec(command);  
		        InputStream is = proc.getInputStream(); 
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while (((line = reader.readLine()) != null)) {
		    		String id = null;
		    		// The dot in ".exe" is a regex wildcard. The group captures the digits that
		    		// follow the spaces, i.e. tasklist's PID column: a line "phantomjs.exe
		    		// 4321 Console" yields 4321. If no digits follow, the group is empty, parseInt
		    		// throws and that line adds nothing.
		    		Matcher matcher = Pattern.compile(processName + ".exe[ ]*([0-9]*)").matcher(line);
		        	while (matcher.find()) {
		        		if (matcher.groupCount() >= 1) {	
		        			id = matcher.group(1);
		        			if (id != null) {
		        				Integer pid = null;
		        				try {
		        					pid = Integer.parseInt(id);
		        					pidList.add(pid);
		        				} catch (NumberFormatException e) {
		        					e.printStackTrace();
		        				}
		        			}
	        			}
		        	}
		        }
				return pidList;
			} else if (Platform.isLinux()) {
				// pidof prints all matching PIDs on one space-separated line, so "812 640" yields
				// [812, 640]. When nothing matches it prints nothing and the list stays empty.
				command = "pidof " + processName;  
		        proc = r.exec(command);  
		        InputStream is = proc.getInputStream(); 
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while (((line = reader.readLine()) != null)) {
		        	String[] ids = line.split(" ");
		        	for (String id : ids) {
		        		if (id != null) {
		        			pidList.add(Integer.parseInt(id));
		        		}
		        	}
		        }
				return pidList;
			}
			// Platforms other than Windows and Linux get null, not an empty list.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (proc != null) {
				closeProcess(proc);
			}
		}
		// Reached only after an IOException, and returns whatever PIDs were collected before the
		// failure.
		return pidList;
	}
	
	/**
	 * Closes all three streams before waitFor. An interrupt ends the wait early and sets the flag
	 * again instead of throwing.
	 */
	private static void closeProcess(Process proc) {
		try {
			proc.getOutputStream().close();
			proc.getInputStream().close();
			proc.getErrorStream().close();
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * 查找进程ID
	 * @param process
	 * @return
	 */
	public static Integer getProPid(Process process) {
		// Process.pid() returns a long, which is narrowed to int and then boxed.
		return (int) process.pid();
	}
	
	/**
	 * 终止进程
	 * @param pid
	 */
	public static void killProcessByPid(Integer pid) {
		// A null PID or an unsupported platform does nothing. The kill is forced and waited on, and
		// errors are ignored.
		if (pid != null) {
			String command = "";
			if (Platform.isWindows()) {
				command = "cmd.exe /c taskkill /f /pid " + pid;  
			} else if (Platform.isLinux()) {
				command = "kill -9 " + pid;
			} else {
				return;
			}
			try {
				closeProcess(Runtime.getRuntime().exec(command));
			} catch (IOException e) { 
			}
		}
	}
	
	
	/**
	 * 判断系统， 获取截图配置文件路径
	 * @return
	 */
	private static String getCaptureFilePath() {
		// Keeps the part of the classpath root before "WEB-INF", i.e. the web application root. On
		// non-Linux systems, substring(1) drops the leading slash of a path like
		// "/C:/app/WEB-INF/classes/", giving "C:/app/" followed by separator, "capture" and
		// separator.
		String path = ProcessUtils.class.getResource("/").getPath().split("WEB-INF")[0];
		if (Platform.isLinux()) {
			return path + File.separator + "capture" + File.separator;
		} else {
			return path.substring(1) + File.separator + "capture" + File.separator; 
		}
	}
	
	/**
	 * 创建截图进程
	 * @param filePath
	 * @param userId
	 * @param password
	 * @param contextPath
	 * @param urls
	 */
	public static Process createCapture(String filePath, String userId, String password, String contextPath, String[] urls, String token) {
		String configPath = getCaptureFilePath();
		String phantomjs = "";

		// 拼接phantomjs可执行文件路径
		if (Platform.isWindows()) {
			phantomjs=phantomjs_home + "/phantomjs.exe";
		} else {
			phantomjs=phantomjs_home + "/phantomjs";
		}
		
		// Arguments go to screenShot.js by position: output path, two mode values, credentials,
		// context path, then URLs. With a token the values are 120000, 2 and the token; without
		// one they are 60000, 1, userId and password, one argument more. String.valueOf turns a
		// null into the text "null".
		List<String> command = new ArrayList<>();
		command.add(phantomjs);
		command.add("--config=" + configPath + "config.json");
		command.add(configPath + "screenShot.js");
		command.add(String.valueOf(filePath));
		if(token!=null){
			command.add("120000");
			command.add("2");
			command.add(token);
		}else{
			command.add("60000");
			command.add("1");
			command.add(String.valueOf(userId));
			command.add(String.valueOf(password));
		}
		command.add(String.valueOf(contextPath));
		// A null array adds no URLs, and null or empty entries are skipped.
		if (urls != null) {
			for (String url : urls) {
				if (StringUtils.isNotEmpty(url)) {
					command.add(url);
				}
			}
		}
		 		
		// 日志中不输出令牌和密码
		logger.info(phantomjs + " --config=" + configPath + "config.json " + configPath + "screenShot.js " + filePath);
		try {
			// 执行截图命令
			Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
			return process;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A start failure returns null, which capture treats as a failed screenshot.
		return null;
	}
	
	/**
	 * 执行命令
	 * @param command
	 */
	public static Process execCommond(String command) {
		try {
			// 执行命令
			Process process = Runtime.getRuntime().exec(command);
			return process;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Process execWgetCommand(String command){
		try {
			// 执行命令
			Process process = Runtime.getRuntime().exec(command);
			return process;
		} catch (IOException e) {
			logger.error("执行命令失败", e);
		}
		return null;
	}
	
	interface Kernel32 extends Library {
		Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

		long GetProcessId(Long hProcess);
	}

	// 本地调试截图命令
	public static void main(String[] args) {
		System.out.println(System.getenv().get("PHANTOMJS_HOME"));
		String command = "D:\\soft\\phantomjs-2.1.1-windows\\phantomjs-2.1.1-windows\\bin/phantomjs.exe --config=F:/tempo3/workspace/.metadata/.plugins/org.eclipse.wst.server.core/tmp0/wtpwebapps/com.valdarex.tempo.webapp/capture/config.json F:/tempo3/workspace/.metadata/.plugins/org.eclipse.wst.server.core/tmp0/wtpwebapps/com.valdarex.tempo.webapp/capture/screenShot.js C:\\Users\\ADMINI~1\\AppData\\Local\\Temp\\capture\\images "
					+ " 60000 " + " demoUser PASSWORD_PLACEHOLDER " + "http://localhost:8080/webapp/publish/headlessShow/ " + "65d735b397a64e3bb78e414c6da40a46/8fe263cda3da453794fbc08155ef84ef" + " 28a65746b4314bf6aa1b092de38d9e3c/a1f3049ec4fb49b49e443dbf0544551c 65d735b397a64e3bb78e414c6da40a46/8e9797802bd3402fad477c98ff17dd04";
		try {
			// Starts the process and prints its PID at once, without waiting or draining its
			// output.
			Process process = Runtime.getRuntime().exec(command);
			int i = getProPid(process);
			System.out.println(i);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
