/*
 * Singleton manager that runs an algorithm flow XML in a separate JVM with MineJobExecutor as main
 * class. submit writes the XML to a per-execution file under the logs directory, builds the java
 * command line with a per-execution config folder holding log4j.properties and the certificate,
 * adds jars named in the XML to the classpath, and passes it to genProcess. kill destroys the
 * tracked OS process and also kills by the PID stored in "<exeId>.pid" in the logs directory. A
 * shutdown hook destroys every process this instance still tracks.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.jobproxy.utils.ExtraJarsUtil;
import com.valdarex.tempo.mine.jobproxy.utils.ListUtils;
import com.valdarex.tempo.mine.server.mainprocessmonitor.Locker;
import com.valdarex.tempo.mine.server.service.MineJobExecutor;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.utils.TempoFileResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.launcher.JavaModuleOptions;

public class TempoMineProcessManager extends TempoJobProcessManager {

	/**
	 * Folder names under the job output directory: one holds the flow XML files, the other one
	 * config folder per execution.
	 */
	public static final String LOCAL_PROCESES_FILESPATH = "tempo-merit-processes-flowfiles";
	public static final String LOCAL_PROCESES_CONFPATH = "tempo-merit-processes-flowconf";
	private static final Logger LOGGER = Logger
			.getLogger(TempoMineProcessManager.class);

	private TempoMineProcessManager(String hadoopHome, String javaHome,
			String hadoopUserName, String tempoHome) {
		super(hadoopHome, javaHome, hadoopUserName, tempoHome);
		// Registered in the constructor, which getInstance runs only once, so one hook per
		// singleton.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				killAll();
			}
		});
	}

	private static TempoMineProcessManager tempoProcessMangerInstance = null;

	/**
	 * The arguments matter only on the first call; later calls return the existing instance
	 * whatever is passed.
	 */
	public static synchronized TempoMineProcessManager getInstance(
			String hadoopHome, String javaHome, String hadoopUserName,
			String tempoHome) {
		if (tempoProcessMangerInstance == null) {
			tempoProcessMangerInstance = new TempoMineProcessManager(
					hadoopHome, javaHome, hadoopUserName, tempoHome);
		}
		return tempoProcessMangerInstance;
	}

	/**
	 * Only tempo home is checked; the other values may still be null and fail later when the
	 * environment is built.
	 */
	public static synchronized TempoMineProcessManager getInstance() {
		if (MinePathConstantsUtils.getTempoHome() == null)
			throw new RuntimeException(
					"Global parameter \"tempo_home\" or ENV \"TEMPO_HOME\" is  not set!");

		return getInstance(MinePathConstantsUtils.getHadoop_home(),
				MinePathConstantsUtils.getJava_home(),
				MinePathConstantsUtils.getHadoop_user_name(),
				MinePathConstantsUtils.getTempoHome());
	}

	/**
	 * Compares canonical paths, so the path's parent must be the folder itself; e.g. folder
	 * /logs/conf and path /logs/conf/../x resolve to parent /logs and are rejected, which keeps an
	 * exeId with ".." or separators from escaping.
	 */
	private static void checkInFolder(String folder, String path) throws IOException {
		File parent = new File(path).getCanonicalFile().getParentFile();
		if (!new File(folder).getCanonicalFile().equals(parent)) {
			throw new IOException("Invalid path: " + path);
		}
	}

	/**
	 * Creates missing folders, but an existing file with the same name raises MineException.
	 */
	private void checkMkFolder(String folder) throws MineException {
		File file = new File(folder);
		if (!file.exists()) {
			file.mkdirs();
		} else if (!file.isDirectory()) {
			throw new MineException(folder
					+ " must be a folder! but it is a file now!");
		}
	}

	private List<String> contructCmd(String flowXmlFileFullPath, int cpuCores,
			int maxHeap, String exID) throws Exception {

		// The flow XML path and core count follow the main class as its two program arguments.
		List<String> cmds = constructBaseCMD(maxHeap, exID);
		cmds.add(flowXmlFileFullPath);
		cmds.add(cpuCores + "");
		return cmds;
	}

	public List<String> constructBaseCMD(int maxHeap, String exid)
			throws Exception {
		List<String> cmds = new ArrayList<>();

		String mainClass = MineJobExecutor.class.getCanonicalName();
		String permSize = SparkSubmitterProxy.maxPermGenSizeConfig;
		// Has side effects: creates the execution's config folder and copies files into it.
		String pConfPath = genProcessConfPath(exid);
		String classPath = pConfPath + PSEP
				+ MinePathConstantsUtils.getClasspath_lib_home() + FSEP + "*";
		String customPath = MinePathConstantsUtils.getSpark_home()
				+ File.separator + "tempo" + File.separator + "customjars";
		classPath += (PSEP + customPath + FSEP + "*");
		// and the classpath of this JVM, where it does not run from a WEB-INF/lib
		classPath += (PSEP + System.getProperty("java.class.path"));

		String javaCmd = javaHome + FSEP + "bin" + FSEP + "java";
		/** 判断是否以结束符结尾 **/
		if(javaHome.endsWith(FSEP)){
			javaCmd = javaHome + "bin" + FSEP + "java" ;
		}

		cmds.add(javaCmd);
		cmds.add("-server");
		cmds.add("-Dfile.encoding=utf-8");
		// Passes this main process's id to the child as a system property.
		cmds.add("-Dtempo3.main.processs.id="
				+ Locker.getCurrentProcessId());
		String opts = "-D"
				+ TempoMineYarnAppIdController.exeidPropertyName()
				+ "=" + exid;
		cmds.add(opts);
		// maxHeap is in gigabytes, e.g. 4 gives "-Xmx4g".
		cmds.add("-Xmx" + maxHeap + "g");
		// the options Spark needs on Java 17 (the permanent generation is gone)
		cmds.addAll(Arrays.asList(JavaModuleOptions.defaultModuleOptions().split(" ")));
		cmds.add("-cp");
		cmds.add(classPath);
		cmds.add(mainClass);

		return cmds;
	}

	/**
	 * 执行算法时，将log4j和一些其它框架要用的东西准备好
	 */
	private String genProcessConfPath(String exid) throws Exception {
		// E.g. <logs>/tempo-merit-processes-flowconf/<exid>; the path is checked before anything
		// is created.
		String baseFolder = getJobOutFileDir() + File.separator
				+ LOCAL_PROCESES_CONFPATH;
		String folder = baseFolder + File.separator + exid;
		checkInFolder(baseFolder, folder);
		checkMkFolder(folder);
		cpLog4jAndCrt(folder);

		return folder;
	}

	/**
	 * 复制log4j和证书到目标文件夹。
	 * @param folder 目标文件夹
	 */
	public void cpLog4jAndCrt(String folder) throws FileNotFoundException,
			IOException {
		String log4jFile = MinePathConstantsUtils.getClasspath_lib_home() + FSEP + ".." + FSEP
				+ "classes" + FSEP + "log4j.properties";
		String fileName = "log4j.properties";
		// A missing log4j file is logged (logError true), while a missing certificate is skipped
		// silently.
		overriteSourceToTarget(folder, log4jFile, fileName, true);
		copyTempoCrtFileToFolder(folder);
	}

	public void kill(String exeId) {
		MineProcess mp = processes.get(exeId);
		// First destroys the tracked OS process, if any.
		if (mp != null)
			mp.getProcessInOs().destroy();
		File pidfile = new File(TempoFileResourceUtils.getLogsDir(), exeId
				+ ".pid");
		try {
			// If the PID file path escapes the logs directory the error is logged and the PID kill
			// is skipped.
			checkInFolder(TempoFileResourceUtils.getLogsDir(), pidfile.getPath());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return;
		}
		if (pidfile.exists()) {
			String pid = ScriptCommUtil.read(pidfile.getAbsolutePath());
			try {
				// taskkill with -t also ends child processes; elsewhere kill -9 targets the single
				// PID.
				if (OsUtils.isWindows())
					Runtime.getRuntime().exec("taskkill /pid " + pid + " -t -f");
				else
					Runtime.getRuntime().exec("kill -9 " + pid);
				LOGGER.info("成功停止算法进程: " + pid);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}

			// The PID file is deleted even when the kill command failed.
			pidfile.delete();
		}
	}

	private void killAll() {
		// Covers only this instance's map and skips records without an OS process.
		Iterator<MineProcess> iter = processes.values().iterator();
		while (iter.hasNext()) {
			MineProcess mp = iter.next();
			if (mp != null && mp.getProcessInOs() != null) {
				LOGGER.error("Job Process \"" + mp.exeId
						+ "\" be killed by killAll()!");
				mp.getProcessInOs().destroy();
			}
		}
	}

	/**
	 * True from registration until the job thread removes the record after exit.
	 */
	public boolean isProcessOnManager(String exeId) {
		if (processes.get(exeId) != null) {
			return true;
		}
		return false;
	}

	public void submit(SparkSubmitterProxy.ServiceInfo sf, String mineFlowxml)
			throws Exception {
		String exeId = sf.exeId;

		Locker.getInstance().isLocked();

		// Driver cores become the job's core-count argument and the driver memory maximum its heap
		// size in gigabytes.
		int cpuCores = sf.driverCores;
		int maxHeap = sf.driverMemMax;

		String folder = getJobOutFileDir() + File.separator
					+ LOCAL_PROCESES_FILESPATH;
		checkMkFolder(folder);
		// E.g. exeId "e1" gives <logs>/tempo-merit-processes-flowfiles/e1.xml, checked to stay in
		// the folder before writing.
		String path = folder + File.separator + exeId + ".xml";
		checkInFolder(folder, path);
		// Written as UTF-8, overwriting any earlier file for the same exeId; the stream is closed
		// even when the write fails.
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(mineFlowxml.getBytes("UTF-8"));
			fos.flush();
		} finally {
			fos.close();
		}

		List<String> cmds = contructCmd(path, cpuCores, maxHeap, exeId);

		addFlowInternalJars(mineFlowxml, cmds);

		LOGGER.info(ListUtils.join(" ", cmds));
		// genProcess may throw ResourceNotEnoughException after the XML file and config folder
		// have already been written.
		genProcess(sf, cmds);
	}

	private void addFlowInternalJars(String xml, List<String> cmds) {
		List<String> jars = ExtraJarsUtil.genJars(xml);
		if (jars == null || jars.size() <= 0)
			return;

		// Needs "-cp" followed by a value; otherwise the command is left unchanged.
		int index = cmds.indexOf("-cp");
		if (index <= -1 || index >= cmds.size() - 1)
			return;

		String classpath = cmds.get(index + 1);
		jars.add(classpath);
		// The XML's jars go before the existing classpath, e.g. [a.jar, b.jar] with C gives
		// "a.jar:b.jar:C" on Unix; the list from genJars is modified in place.
		classpath = StringUtils.join(jars, File.pathSeparator);
		cmds.set(index + 1, classpath);
	}

}
