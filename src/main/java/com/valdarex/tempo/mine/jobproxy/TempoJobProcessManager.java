/*
 * Runs algorithm jobs as separate OS processes and tracks them while they run. The constructor
 * prepares a fixed pool of working directories on disk. genProcess takes one from the pool,
 * failing at once when it is empty, then on a background thread starts the command with Hadoop and
 * Java variables set. That thread registers a MineProcess in both the instance and the shared
 * registry, waits for the exit, removes the record and returns the directory to the pool. Static
 * helpers copy the certificate and other resource files into a target folder.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.config.NoHadoopException;
import com.valdarex.tempo.mine.jobproxy.exception.ResourceNotEnoughException;
import com.valdarex.tempo.mine.server.utils.MineSupportResoucesDirecty;
import com.valdarex.tempo.utils.HttpClientUtils;
import com.valdarex.tempo.utils.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TempoJobProcessManager {
	private static final Logger LOGGER = Logger.getLogger(TempoJobProcessManager.class);
	/**
	 * allProcesses is shared by all instances; processes belongs to one instance. putProcess and
	 * removeProcess keep both in step; a job stays in them until removeProcess.
	 */
	private static Map<String, MineProcess> allProcesses = new ConcurrentHashMap<>();
	/**
	 * The subclass reads this map to kill or look up jobs started by this instance.
	 */
	Map<String, MineProcess> processes = new ConcurrentHashMap<>();

	public static Map<String, MineProcess> getAllProcesses() {
		return allProcesses;
	}

	public static MineProcess getProcessesInAll(String id) {
		return allProcesses.get(id);
	}

	public static final String FSEP = File.separator;
	/**
	 * E.g. on Unix FSEP is "/" and PSEP is ":", used to build paths and classpaths.
	 */
	public static final String PSEP = File.pathSeparator;
	String hadoopHome;
	String javaHome;
	String hadoopUserName;
	String tempoHome;
	/**
	 * Used as a stack: getWorkDir takes from the front and recycleWorkDir pushes to the front, so
	 * the most recently freed directory is reused first.
	 */
	ConcurrentLinkedDeque<String> allIdleWorkDirectors = new ConcurrentLinkedDeque<>();

	/**
	 * The exeId is only used in the exception message; an empty pool means every working slot is
	 * in use.
	 */
	public String getWorkDir(String exeId) throws ResourceNotEnoughException {
		try {
			return allIdleWorkDirectors.removeFirst();
		} catch (NoSuchElementException e) {
			throw new ResourceNotEnoughException(exeId);
		}
	}

	public Map<String, MineProcess> getProcesses() {
		return processes;
	}

	/**
	 * The contains check keeps a directory from entering the pool twice if it is recycled twice;
	 * it is a linear scan over the pool.
	 */
	public void recycleWorkDir(String workDir) {
		if (!allIdleWorkDirectors.contains(workDir))
			allIdleWorkDirectors.addFirst(workDir);
	}

	public TempoJobProcessManager(String hadoopHome, String javaHome, String hadoopUserName, String tempoHome) {
		this.hadoopHome = hadoopHome;
		this.javaHome = javaHome;
		this.hadoopUserName = hadoopUserName;
		this.tempoHome = tempoHome;

		// The variable sets the pool size and so the number of jobs that can run at once, default
		// 20; a non-numeric value makes parseInt throw out of the constructor, and zero or a
		// negative value leaves the pool empty so every genProcess fails.
		String maxOnlineEnv = System.getenv("TEMPO_MINE_MAX_ONLINE_PROCESS");

		int maxOnline = 20;
		if (maxOnlineEnv != null)
			maxOnline = Integer.parseInt(maxOnlineEnv);

		for (int i = 0; i < maxOnline; i++) {
			String libPath = MinePathConstantsUtils.getClasspath_lib_home();
			String md5 = MD5.get(libPath);
			String workdir = MineSupportResoucesDirecty.getSupportResoucesDir("mine-process-workdir");

			// 保证每个实例，路径不同
			String workPath = workdir + File.separator + "p" + md5 + i;

			File file = new File(workPath);
			if (!file.exists())
				file.mkdirs();

			allIdleWorkDirectors.add(workPath);
		}
	}

	/**
	 * Stamps the registration time and stores the same object in both maps.
	 */
	public void putProcess(String exeId, MineProcess process) {
		process.setSubmitTime(new Date());
		processes.put(exeId, process);
		allProcesses.put(exeId, process);
	}

	public void removeProcess(String exeId) {
		processes.remove(exeId);
		allProcesses.remove(exeId);
	}

	/**
	 * Looks only at this instance's map; getProcessesInAll reads the shared one.
	 */
	public MineProcess getProcess(String exeId) {
		return processes.get(exeId);
	}
	public String getJobOutFileDir() throws Exception {
		return  MineSupportResoucesDirecty.getLogsDir();

	}

	/**
	 * 在后台线程中启动操作系统进程执行任务，结束后释放工作目录
	 */
	public void genProcess(SparkSubmitterProxy.ServiceInfo sf, List<String> cmd) throws ResourceNotEnoughException {
		String exeId = sf.exeId;
		String processFlowId = sf.processId;
		String processName = sf.processName;

		// Taken on the caller's thread, so ResourceNotEnoughException reaches the caller before
		// any thread starts.
		final String workDir = getWorkDir(exeId);

		Thread threadA = new Thread("Tempo-Mine-YarnJob:" + exeId) {
			@Override
			public void run() {
				try {
					// If the process fails to start, the catch blocks log it and the cleanup after
					// the try still runs.
					Process p = generatProcessByCmd(processFlowId, exeId, cmd,workDir);

					YarnLogger yarnLogger = new YarnLogger(exeId, p, null);
					yarnLogger.startOutPut();

					// Reuses a record the caller may have registered earlier, otherwise creates a
					// new MERIT_PROCESS one.
					MineProcess mp = getProcess(exeId);
					if (mp == null)
						mp = new MineProcess(MineProcess.EJOBTYPE.MERIT_PROCESS);

					mp.setProcessStatus(MineProcess.EPROCESS_STATUS.SUBMITTED);
					mp.setExeId(exeId);
					mp.setProcessFlowId(processFlowId);
					mp.setProcessInOs(p);
					mp.setLogger(yarnLogger);
					mp.setProcessName(processName);

					mp.setServiceInfo(sf);
					mp.setProjectId(sf.getProjectId());
					mp.setProjectName(sf.getProjectName());
					mp.setAnalyseName(sf.getAnaName());
					mp.setUserCode(sf.getUserCode());
					mp.setUserName(sf.getUserName());

					// Registration happens only after the process has started, so until here the
					// job is not visible in either map.
					putProcess(exeId, mp);

					// Blocks this thread until the job exits; the exit code is only logged.
					p.waitFor();
					int exitCode = p.exitValue();

					LOGGER.info("Tempo-mine-Job-Process:" + processName + "-" + processFlowId
							+ " exit with code:" + exitCode);
					p.getErrorStream().close();
					p.getOutputStream().close();
					p.destroy();

				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage(), e);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				} catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
				}
				// Placed after the try, and since Throwable is caught, these run on every outcome,
				// freeing the record and the working directory for the next job.
				removeProcess(exeId);
				recycleWorkDir(workDir);
			}
		};

		threadA.start();
	}

	public Process generatProcessByCmd(String processId, String exeId, List<String> cmd,String workDir)
			throws Exception, IOException, InterruptedException {
		// The environment starts as a copy of this JVM's, so keys not set here are inherited.
		// ProcessBuilder's environment rejects null values, so a null home or user name throws
		// NullPointerException, which the job thread catches and logs.
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(new File(workDir));
		Map<String, String> env = pb.environment();

		LOGGER.info("hadoopHome:" + hadoopHome);
		env.put("HADOOP_HOME", hadoopHome);
		env.put("HADOOP_YARN_HOME", hadoopHome);
		env.put("TEMPO_HOME", tempoHome);
		LOGGER.info("Tempo-mine-tempoHome:" + tempoHome);

		LOGGER.info("Tempo-mine-getJavaHome:" + javaHome);
		env.put("JAVA_HOME", javaHome);
		try {
			// When hadoopHome/etc/hadoop is not a directory the error is logged and the job starts
			// without overriding HADOOP_CONF_DIR.
			env.put("HADOOP_CONF_DIR", getLocalHadoopDir("etc" + File.separator + "hadoop"));
			LOGGER.info("Tempo-mine-HADOOP_CONF_DIR:" + getLocalHadoopDir("etc" + File.separator + "hadoop"));
		} catch (NoHadoopException e) {
			LOGGER.error(e.getMessage());
		}
		env.put("HADOOP_USER_NAME", hadoopUserName);
		Process p = pb.start();

		return p;
	}

	private String getLocalHadoopDir(String dirName) throws Exception {
		// E.g. hadoopHome "/opt/hadoop" with "etc/hadoop" gives "/opt/hadoop/etc/hadoop"; anything
		// but an existing directory raises NoHadoopException.
		String path = hadoopHome + File.separator + dirName;
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory())
			return path;
		else
			throw new NoHadoopException("There is no hadoop in path:" + path);

	}
	/**
	 * if the cert file exists, copy it to folder;
	 * 
	 * @param folder
	 */
	public static String copyTempoCrtFileToFolder(String folder) throws FileNotFoundException {
		// Returns the copied file's path, or null with nothing logged when the certificate is
		// absent, since logError is false.
		String certFile = getTempoCertFileFullPath();
		String certfileName = HttpClientUtils.getTempoCertFileName();
		return overriteSourceToTarget(folder, certFile, certfileName, false);
	}
	/**
	 * 证书文件在 lib 同级 classes 目录下的完整路径
	 */
	public static String getTempoCertFileFullPath() {
		// E.g. lib home "/app/lib" gives "/app/lib/../classes/<cert name>"; the ".." is left in
		// the path.
		return MinePathConstantsUtils.getClasspath_lib_home() + FSEP + ".."  + FSEP + "classes"
				+ FSEP + HttpClientUtils.getTempoCertFileName();
	}
	/**
	 * 拷贝资源文件
	 * @param tarFolder
	 * @param sourceFile
	 * @param fileName
	 */
	protected static String overriteSourceToTarget(String tarFolder, String sourceFile, String fileName, boolean logError)
			throws FileNotFoundException {
		// Returns the target path on success; returns null when the source is missing (logged only
		// if logError) or the copy fails with an IOException.
		File fileSource = new File(sourceFile);
		if (fileSource.exists()) {
			InputStream iStream = null;
			OutputStream oStream = null;
			try {
				String copiedFilePath = tarFolder + FSEP + fileName;
				File fileTarget = new File(copiedFilePath);
				if (fileTarget.exists() && (!copiedFilePath.equals("/")) && (!copiedFilePath.equals("/*")))
					fileTarget.delete();
				iStream = new FileInputStream(fileSource);
				oStream = new FileOutputStream(copiedFilePath);
				IOUtils.copy(iStream, oStream);
				return copiedFilePath;
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				// Output is closed before input, and each close failure is logged on its own so
				// the other stream is still closed.
				if (oStream != null) {
					try {
						oStream.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
				if (iStream != null) {
					try {
						iStream.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		} else if (logError) {
			LOGGER.error("File \"" + sourceFile + "\" not found!");
		}
		return null;
	}

}
