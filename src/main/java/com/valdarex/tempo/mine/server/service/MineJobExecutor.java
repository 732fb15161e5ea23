package com.valdarex.tempo.mine.server.service;

import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils;
import com.valdarex.tempo.mine.server.executor.Executor;
import com.valdarex.tempo.mine.server.mainprocessmonitor.Locker;
import com.valdarex.tempo.utils.TempoFileResourceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 内嵌（merit-process）方式下算法子进程的入口：参数为流程XML文件及CPU核数。
 * 在本地模式的Spark中执行流程，运行期间在日志目录下写入"执行ID.pid"（停止任务时据此结束进程），
 * 主进程退出后本进程随之退出。
 */
public class MineJobExecutor {
	private static final Logger LOGGER = Logger.getLogger(MineJobExecutor.class);

	/** Seconds between two checks that the main process is still alive. */
	private static final long MAIN_PROCESS_CHECK_SECONDS = 5;

	public static void main(String[] args) {
		String xmlPath = args[0];
		int cores = args.length > 1 ? Integer.parseInt(args[1].trim()) : 1;
		int exitCode = 0;
		try {
			String flowXML = new String(Files.readAllBytes(new File(xmlPath).toPath()), StandardCharsets.UTF_8);
			Element root = DocumentHelper.parseText(flowXML.split(Executor.FLOW_XML_SPLIT_SIGN)[0]).getRootElement();
			writePidFile(root.attributeValue(Executor.PROCESS_EXID_ATTR_TAG));
			watchMainProcess();

			WriteMessageUtils.init();
			SparkSession.builder().master("local[" + cores + "]")
					.appName(String.valueOf(root.attributeValue(Executor.PROCESS_NAME_ATTR_TAG))).getOrCreate();
			LOGGER.info("XML Path: " + xmlPath + ", cores: " + cores);
			Executor.excute(flowXML);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			exitCode = 1;
		} finally {
			WriteMessageUtils.flush();
		}
		System.exit(exitCode);
	}

	private static void writePidFile(String exeId) throws Exception {
		File pidFile = new File(TempoFileResourceUtils.getLogsDir(), exeId + ".pid");
		if (!pidFile.getCanonicalFile().getParentFile().equals(new File(TempoFileResourceUtils.getLogsDir()).getCanonicalFile())) {
			throw new IllegalArgumentException("Invalid exeId: " + exeId);
		}
		Files.write(pidFile.toPath(), String.valueOf(Locker.getCurrentProcessId()).getBytes(StandardCharsets.UTF_8));
		pidFile.deleteOnExit();
	}

	private static void watchMainProcess() {
		String mainPid = System.getProperty(Locker.MAIN_PROCESS_ID_PROPERTY);
		if (mainPid == null || mainPid.trim().isEmpty()) {
			return;
		}
		long pid = Long.parseLong(mainPid.trim());
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(MAIN_PROCESS_CHECK_SECONDS * 1000);
				} catch (InterruptedException e) {
					return;
				}
				if (!Locker.isMainProcessAlive(pid)) {
					LOGGER.error("Main process " + pid + " has exited, so does this job process.");
					System.exit(2);
				}
			}
		}, "MainProcessMonitor");
		watcher.setDaemon(true);
		watcher.start();
	}
}
