/*
 * Turns a flow XML job description into a run on one of four backends, a remote mine server, a
 * locally managed child process, or a spark-submit child in YARN client or cluster mode. Each
 * submit overload first builds a ServiceInfo from the XML, lets the XML's masterType override the
 * caller's master, and rewrites data bank operator nodes with local and HDFS file paths. The
 * private submit then registers a MineProcess under the exeId in TempoJobProcessManager and
 * dispatches by master. For YARN it writes the XML to HDFS, builds a spark-submit command, runs it
 * on a background thread and, on a non-zero exit, reports filtered stderr lines to the log and
 * status services. The kill overloads undo a submission per backend using that same exeId, and all
 * of this state lives in statics shared by every caller.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.jobproxy.MineProcess.EJOBTYPE;
import com.valdarex.tempo.mine.jobproxy.exception.ResourceNotEnoughException;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.MonitorInfoBean;
import com.valdarex.tempo.mine.jobproxy.service.IJobQueueService;
import com.valdarex.tempo.mine.jobproxy.utils.ClientMode;
import com.valdarex.tempo.mine.jobproxy.utils.ComputerMonitorUtil;
import com.valdarex.tempo.mine.jobproxy.utils.ExtraJarsUtil;
import com.valdarex.tempo.mine.jobproxy.utils.ListUtils;
import com.valdarex.tempo.mine.jobproxy.utils.TwoTuple;
import com.valdarex.tempo.mine.operator.exception.LogServiceUrlNotSetException;
import com.valdarex.tempo.mine.operator.exception.StatusServiceURLNotSetException;
import com.valdarex.tempo.mine.operator.utils.FileUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils;
import com.valdarex.tempo.mine.server.exception.YarnIdFileNotFoundException;
import com.valdarex.tempo.mine.server.executor.Executor;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.utils.MineServerUtils;
import com.valdarex.tempo.mine.server.utils.MineSupportResoucesDirecty;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.mine.writemessage.util.ServiceUrlUtils;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 对命令进行封装，提交给底层spark 进行完成。
 */
@SuppressWarnings("all")
public class SparkSubmitterProxy {

	private static final Logger LOGGER = Logger.getLogger(SparkSubmitterProxy.class);

	/**
	 * generateJobName puts this before processId and exeId, so processId "p1" and exeId "e7" give
	 * the YARN application name JOB_NAME_PREFIX + "p1-e7".
	 */
	public static final String JOB_NAME_PREFIX = "TEMPO-MINE-";

	static String maxPermGenSizeConfig = "1g";

	/**
	 * Shared singletons: yarnProcessManager tracks each spark-submit child by exeId only while it
	 * is running, and mineProcessManager owns the local process jobs that submitToProcess starts
	 * and kill stops.
	 */
	private static TempoYarnProcessManger yarnProcessManager = TempoYarnProcessManger.getInstance();
	private static TempoMineProcessManager mineProcessManager = TempoMineProcessManager.getInstance();

	/**
	 * Every dispatch decision compares the master string to these values. For the YARN values,
	 * constructSparkJobCmd splits the string on "-" into the --master and --deploy-mode arguments,
	 * so each of them must contain a hyphen.
	 */
	public final static String MERIT_SERVER = EJOBTYPE.MERIT_SERVER.getValue();
	public final static String YARN_CLUSTER = EJOBTYPE.YARN_CLUSTER.getValue();
	public final static String MERIT_PROCESS = EJOBTYPE.MERIT_PROCESS.getValue();
	public final static String YARN_CLIENT = EJOBTYPE.YARN_CLIENT.getValue();
	public final static String MERIT_SCHEDULE_PROCESS = EJOBTYPE.MERIT_SCHEDULE_PROCESS.getValue();

	private static String flowXmlHdfsPath;;

	/**
	 * Reads the configuration on every call and caches the raw value in the static field. When the
	 * key is missing or blank it returns the built-in default path, without storing it in the
	 * field.
	 */
	public static String getFlowXmlHdfsPath() {
		flowXmlHdfsPath = Configuration.getConfigValue("tempo_mine_yarn_hdfs_flow_xml_path");
		if (flowXmlHdfsPath == null || flowXmlHdfsPath.trim().equals("")) {
			return "/user/valdarex/tempo/mine/flowXMLFiles";
		}
		return flowXmlHdfsPath;
	}

	/**
	 * Static and shared by every submission in the JVM: the five-argument stream submit replaces
	 * it, so a non-null sparkHomeUDF also changes the spark-submit path and --files bundle of all
	 * later jobs.
	 */
	private static String sparkHome = MinePathConstantsUtils.getSpark_home();

	/**
	 * 提交算法申请.
	 * 
	 * @param inStream
	 * @param master
	 * @throws Exception
	 */
	public static void submit(InputStream inStream, String master) throws Exception {
		// Decodes the stream as UTF-8 and delegates with no explicit exeId, so the exeId in the
		// XML is used.
		StringBuilder sb = FileUtils.readInputStream(inStream, "UTF-8");
		submit(sb.toString(), master);
	}

	/**
	 * 传入spark home ，hadoop home 参数
	 * 
	 * @param inStream
	 * @param master
	 * @param sparkHomeUDF
	 * @param hadoopHomeUDF
	 * @param mineJarsPath
	 * @throws Exception
	 */
	public static void submit(InputStream inStream, String master, String sparkHomeUDF, String hadoopHomeUDF,
			String mineJarsPath) throws Exception {
		// Only a non-null value replaces the shared sparkHome. Null leaves the current value in
		// place for this job and every later one.
		if (sparkHomeUDF != null)
			sparkHome = sparkHomeUDF;
		StringBuilder sb = FileUtils.readInputStream(inStream, "UTF-8");
		submit(sb.toString(), master);
	}

	public static String submit(String xml, String master) throws Exception {
		// A null exeid makes the private submit fall back to the exeId read from the XML root.
		return submit(xml, master, null);
	}

	/**
	 * 判定任务应该提交的节点.
	 * 
	 * @param master
	 * @return
	 */
	public static MineProcess.EJOBTYPE getProcessJobType(String master) throws MineException {
		// Uses exact string matching against the four accepted masters. MERIT_SCHEDULE_PROCESS, a
		// server address or any other value ends in MineException. The private submit calls this
		// before registering anything, so a bad master leaves no entry in the registry.
		if (MERIT_SERVER.equals(master)) {
			return EJOBTYPE.MERIT_SERVER;
		} else if (MERIT_PROCESS.equals(master)) {
			return EJOBTYPE.MERIT_PROCESS;
		} else if (YARN_CLUSTER.equals(master)) {
			return EJOBTYPE.YARN_CLUSTER;
		} else if (YARN_CLIENT.equals(master)) {
			return EJOBTYPE.YARN_CLIENT;
		}
		throw new MineException("Illegal service type:" + master);
	}

	/**
	 * 停止算法执行.
	 * 
	 * @param serviceType
	 *            算法类型
	 * @param exeId
	 *            执行id
	 * @throws Exception
	 */
	public static void kill(String serviceType, String exeId) throws Exception {
		// Derives the log and status service URLs from the configured base URL, then uses the
		// general kill with no extra YARN application ids.
		String baseUrl = ServiceUrlUtils.extractBaseUrl();
		String logServiceUrl = ServiceUrlUtils.extractLogServiceUrl(baseUrl);
		String statusServiceUrl = ServiceUrlUtils.extractStatusServiceUrl(baseUrl);
		kill(serviceType, exeId, logServiceUrl, statusServiceUrl, null);

	}

	public static void kill(String exeId) throws Exception {
		// Looks the exeId up across all process managers. The stored masterType decides the kill
		// path, and the log and status URLs are passed on only for YARN jobs. A process without a
		// ServiceInfo is neither killed nor removed from the registry.
		MineProcess p = TempoMineProcessManager.getProcessesInAll(exeId);
		if (p != null) {
			ServiceInfo serviceInfo = p.getServiceInfo();
			String logServerUrl = null;
			String statusServerUrl = null;
			if (serviceInfo != null) {
				if (isYarn(serviceInfo.masterType)) {
					logServerUrl = serviceInfo.logServerUrl;
					statusServerUrl = serviceInfo.statusServerUrl;
				}
			}
			if (serviceInfo != null) {
				kill(serviceInfo.masterType, exeId, logServerUrl, statusServerUrl, null);
			}
		} else {
			// An unknown exeId is sent down the server branch of the general kill, with the
			// MERIT_SERVER value used as the only master to search.
			kill(MERIT_SERVER, exeId, null, null, null);
		}
	}

	public static void kill(String serviceType, String exeId, String logServiceUrl, String statusServiceUrl,
			List<String> otherApplicationIds) throws Exception {
		// For YARN, the application id comes from the file that the controller for this exeId
		// reads. Setting the environment variable TEMPO_MINE_YARN_JOB_KILL_BY_CMD to exactly
		// "true" selects the command-line kill. Otherwise each extra application id that
		// extractStampId can parse is stopped first, and the main application is then killed
		// through the YARN client. Failures are only logged, so the local cleanup below still
		// runs.
		if (isYarn(serviceType)) {
			TempoMineYarnAppIdController control = new TempoMineYarnAppIdController(exeId);
			try {
				String yarnAppId = control.extractYarnAppid();
				LOGGER.info("Tempo-mine:extracted YarnAppid :" + yarnAppId);
				String killByCmd = System.getenv().get("TEMPO_MINE_YARN_JOB_KILL_BY_CMD");
				if (killByCmd != null && killByCmd.equals("true")) {
					LOGGER.info("Tempo-mine:KILL_BY_CMD" + yarnAppId);
					TempoYarnClient.killByCmd(yarnAppId, exeId, control, serviceType, logServiceUrl, statusServiceUrl);
				} else {
					if (otherApplicationIds != null) {
						for (String applicationId : otherApplicationIds) {
							TwoTuple<String, String> stampId = TempoYarnClient.extractStampId(applicationId);
							if (stampId != null)
								TempoYarnClient.stopYarnApp(stampId.first, stampId.second);
						}
					}
					TempoYarnClient.killByYarnClient(yarnAppId, control);
				}
			} catch (YarnIdFileNotFoundException e) {
				LOGGER.error("Tempo-mine-YarnIdFileNotFound:" + e.getMessage());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}

			// Whatever happened on the cluster, the local spark-submit child is destroyed and
			// dropped from the YARN manager if it is still tracked.
			MineProcess yarnProcess = yarnProcessManager.getProcess(exeId);
			if (yarnProcess != null) {
				yarnProcess.getProcessInOs().destroy();
				yarnProcessManager.removeProcess(exeId);
			}
		} else if (serviceType.equals(MERIT_PROCESS)) {
			// Both the process and the schedule-process types are stopped through the same local
			// process manager.
			mineProcessManager.kill(exeId);
		} else if (serviceType.equals(MERIT_SCHEDULE_PROCESS)) {
			mineProcessManager.kill(exeId);
		} else {
			// serviceType is the address of the mine server that runs the job (what submit returned)
			String[] masters = { serviceType };
			// Searches only the given address, using the DEFAULT controller type. The error
			// message lists the configured masters rather than that address.
			ServerClient client = MineServerUtils.getSuitableServerFromMasters(Configuration.EClusterControllerType.DEFAULT,
					masters, false);
			if (client == null) {
				throw new MineException("No suitable server in:" + Arrays.toString(Configuration.getMasters()));
			}
			LOGGER.info(client.toString());
			TempoClient.kill(exeId, client);
		}
		// Runs for every branch that returns normally. A throw before this point, such as no
		// server being found, leaves the exeId registered.
		TempoJobProcessManager.getAllProcesses().remove(exeId);
	}

	/**
	 * submit task to new process.
	 * 
	 * @param mineFlowxml
	 * @param sf
	 * @return
	 * @throws Exception
	 */
	public static String submitToNewProcess(String mineFlowxml, ServiceInfo sf) throws Exception {
		// The resource check runs before anything is started, so a ResourceNotEnoughException
		// means no process was created. The MERIT_PROCESS value is returned as the submission
		// target.
		checkFreeMemoryAndCpu(sf);
		submitToProcess(mineFlowxml, sf);
		return MERIT_PROCESS;

	}

	/**
	 * If the monitor cannot be read, the check is skipped and submission goes ahead. A negative
	 * result from compareCPU or compareMEM, whether for current CPU, current memory or planned
	 * memory, rejects the job with a localized message.
	 */
	private static void checkFreeMemoryAndCpu(ServiceInfo sf) throws ResourceNotEnoughException {
		MonitorInfoBean monitorInfo = null;
		try {
			monitorInfo = ComputerMonitorUtil.getMonitorInfoBean();
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			return;
		}
		String s1 = I18nUtils.getMineI18nValue("service_cpu_ratio_high");
		String s2 = I18nUtils.getMineI18nValue("threshold");
		String s3 = I18nUtils.getMineI18nValue("task_submit_failed");
		String s4 = I18nUtils.getMineI18nValue("service_ram_ratio_high");
		String s5 = I18nUtils.getMineI18nValue("task_request_service_ram_ratio_high");
		String s6 = I18nUtils.getMineI18nValue("submit_task");
		
		if (ComputerMonitorUtil.compareCPU(monitorInfo.getCpuRatio()) < 0) {
			throw new ResourceNotEnoughException(s1 + (monitorInfo.getCpuRatio() + "%, " + s2
					+ ComputerMonitorUtil.getCPUThreshold() + "%]" + ", " + s3));
		}
		if (ComputerMonitorUtil.compareMEM(monitorInfo.getMemoryUseRatio()) < 0) {
			throw new ResourceNotEnoughException(s4 + (monitorInfo.getMemoryUseRatio() + "%, " + s2
					+ ComputerMonitorUtil.getMemThreshold() + "%]" + ", " + s3));
		}
		// Estimates memory use after this driver starts. With driverMemMax 2, memory is 2097152.
		// With free 8388608 and total 16777216, 1 - 6291456/16777216 = 0.625, times 1000 is 625,
		// and 625/10L gives 62 by long division. planUse is therefore a whole percent, not one
		// with a decimal place.
		int memory = sf.driverMemMax * 1024 * 1024;
		double planUse = (Math.round(
				(1 - ((monitorInfo.getFreePhysicalMemorySize() - memory) * 1.0 / monitorInfo.getTotalMemorySize()))
						* 1000) / 10L);
		if (ComputerMonitorUtil.compareMEM(planUse) < 0) {
			throw new ResourceNotEnoughException(s5 + (monitorInfo.getMemoryUseRatio() + "%" + s6 + planUse + "%,"
					+ s2 + ComputerMonitorUtil.getMemThreshold() + "%]" + ", " + s3));
		}
		// This goes to standard output as well as to whatever the resource check logged.
		System.out.println(String.format("当前系统cpu使用率%.1f%% ，内存使用率%.1f%% ，预计内存使用率%.1f%%",
				monitorInfo.getCpuRatio(), monitorInfo.getMemoryUseRatio(), planUse));
	}

	public static void submitToProcess(String mineFlowxml, ServiceInfo sf) throws Exception {
		// Hands the job straight to the local process manager, without the resource check that
		// submitToNewProcess makes.
		mineProcessManager.submit(sf, mineFlowxml);
	}

	public static String submitToMeritServer(String xml) throws Exception {

		// Picks a server from the configured masters using the configured controller type. The
		// returned "host:port" string is what a later kill receives as its service type and uses
		// in its server branch.
		ServerClient client = MineServerUtils.getSuitableServerFromMasters(Configuration.getClusterContollerType(),
				Configuration.getMasters());
		if (client == null) {
			throw new MineException("No suitable server in:" + Arrays.toString(Configuration.getMasters()));
		}
		TempoClient.execute(xml, client);
		return client.getServerHost() + ":" + client.getServerPort();
	}

	public static String generateJobName(String processID, String exeId) {

		String appName = processID + "-" + exeId;
		return JOB_NAME_PREFIX + appName;
	}

	/**
	 * The XML file is named "processId-exeId" and written under the original master, which is
	 * already a YARN type here, so it always goes to HDFS. hasRNode then forces yarn-client and
	 * stores that in sf, because generatProcessByCmd reads sf.masterType to pick the working
	 * directory and SPARK_LOCAL_IP.
	 */
	public static void submitToSparkServer(String xml, ServiceInfo sf) throws Exception {
		String master = sf.masterType;
		String exeId = sf.exeId;
		String processId = sf.processId;
		String filePath = buildXmlFile(processId + "-" + exeId, xml, master);

		final String localSparkJobsDir = MinePathConstantsUtils.getLocalSparkJobsDir("logs");
		if (sf.hasRNode) {
			master = EJOBTYPE.YARN_CLIENT.getValue();
			sf.masterType = master;

		}
		String jobName = generateJobName(processId, exeId);
		final List<String> cmd = constuctCMDByProcessParam(xml, master, filePath, jobName, sf);
		LOGGER.info("Tempo-mine-cmd:" + ListUtils.join(" ", cmd));
		final ServiceInfo serviceInfoFinal = sf;
		// The caller returns as soon as the thread starts. Waiting, exit handling and cleanup all
		// happen here, and any exception is only logged, so submit never sees a spark-submit
		// failure.
		Thread threadA = new Thread("Tempo-Mine-YarnJob:" + processId) {
			public void run() {
				try {
					Process p = generatProcessByCmd(localSparkJobsDir, cmd, serviceInfoFinal);
					// By now the child has exited. Deleting the app id file means a later kill for
					// this exeId logs YarnIdFileNotFoundException instead of reaching the cluster.
					p.destroy();
					TempoMineYarnAppIdController tm = new TempoMineYarnAppIdController(exeId);
					tm.deleteAppidFile();
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage(), e);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		};
		threadA.start();
	}

	/**
	 * Blocks until the spark-submit child exits, keeping it in the YARN manager while it runs so
	 * that kill can destroy it.
	 */
	protected static Process generatProcessByCmd(String localSparkJobsDir, final List<String> cmds, ServiceInfo sf)
			throws Exception, IOException, InterruptedException {
		String master = sf.masterType;
		String exeId = sf.exeId;
		String processId = sf.processId;
		String processName = sf.processName;
		String analyseId = sf.analyseId;
		String logServiceUrl = sf.logServerUrl;
		String statusServiceUrl = sf.statusServerUrl;
		// 进程工作方式
		ProcessBuilder pb = new ProcessBuilder(cmds);
		// Each yarn-client job runs in its own directory, "spark-" plus the exeId. Other modes use
		// the JVM's working directory.
		if (getProcessJobType(sf.masterType) == EJOBTYPE.YARN_CLIENT) {
			String pathForWorkDir = genSparkSubmitWorkDir(exeId);
			pb.directory(new File(pathForWorkDir));
		}
		Map<String, String> env = pb.environment();
		MinePathConstantsUtils.setHadoopCmdEnv(env);
		// Passes the exeId to spark-submit's JVM as a system property. An inherited
		// SPARK_SUBMIT_OPTS is kept in front, so "-Xmx1g" becomes "-Xmx1g -D<property>=e7
		// -Dfile.encoding=utf-8".
		String opts = "-D" + TempoMineYarnAppIdController.exeidPropertyName() + "=" + exeId
				+ " -Dfile.encoding=utf-8";
		if (env.get("SPARK_SUBMIT_OPTS") != null) {
			opts = env.get("SPARK_SUBMIT_OPTS") + " " + opts;
		}
		env.put("SPARK_SUBMIT_OPTS", opts);
		if (getProcessJobType(master) == EJOBTYPE.YARN_CLIENT) {
			// An inherited SPARK_LOCAL_IP wins. Only when it is unset is the detected local
			// address used.
			String sparkLocalIp = System.getenv("SPARK_LOCAL_IP");
			if (sparkLocalIp == null)
				sparkLocalIp = NetWorkUtils.findLocalInetAddress().getHostAddress();
			env.put("SPARK_LOCAL_IP", sparkLocalIp);
		}
		Process p = pb.start();
		// The logger captures the child's output. Its stderr file is what logToConsole scans after
		// a failed exit.
		YarnLogger yarnLogger = new YarnLogger(exeId, p, null);
		yarnLogger.startOutPut();

		// Reuses a tracked entry for this exeId if there is one. Otherwise a new entry is typed
		// YARN_CLUSTER even for yarn-client jobs, and it is filled from sf before it is
		// registered.
		MineProcess mp = yarnProcessManager.getProcess(exeId);
		if (mp == null)
			mp = new MineProcess(EJOBTYPE.YARN_CLUSTER);
		mp.setProcessStatus(MineProcess.EPROCESS_STATUS.SUBMITTED);
		mp.setProcessInOs(p);
		mp.setExeId(exeId);
		mp.setProcessFlowId(processId);
		mp.setLogger(yarnLogger);
		mp.setProcessName(processName);
		mp.setServiceInfo(sf);
		mp.setProjectId(sf.getProjectId());
		mp.setProjectName(sf.getProjectName());
		mp.setUserName(sf.getUserName());
		mp.setUserCode(sf.getUserCode());
		mp.setAnalyseId(sf.getAnalyseId());
		mp.setAnalyseName(sf.getAnaName());
		putProcessToManager(exeId, mp, master);

		// The entry is removed as soon as the child exits. Only a non-zero exit code triggers
		// error reporting.
		p.waitFor();
		yarnProcessManager.removeProcess(exeId);
		int exitCode = p.exitValue();
		LOGGER.info("Tempo-mine-Job-Process:" + processName + "-" + processId + " exit with code:" + exitCode);
		if (exitCode != 0) {
			logErrorWhenSumbitFailed(exeId, analyseId, master, yarnLogger, logServiceUrl, statusServiceUrl);

		}
		p.getErrorStream().close();
		p.getOutputStream().close();
		return p;
	}

	/**
	 * Builds "<support dir>/spark-<exeId>" and creates it with its parents if it is missing, so
	 * the same exeId reuses the same directory.
	 */
	private static String genSparkSubmitWorkDir(String exeId) {
		String workdir = MineSupportResoucesDirecty.getSupportResoucesDir("saprk-yarn-process-workdir");
		String pathi = workdir + File.separator + "spark-" + exeId;
		File file = new File(pathi);
		if (!file.exists()) {
			file.mkdirs();
		}
		return pathi;
	}

	/**
	 * Builds a ServiceInfo from separate arguments. Project, user and analysis-name fields stay
	 * null and the resource fields keep their defaults of 2.
	 */
	public static Process generatProcessByCmd(String processId, String localSparkJobsDir, final List<String> cmds,
			String exeId, String analyseId, String master, String logServiceUrl, String statusServiceUrl,
			String processName) throws Exception, IOException, InterruptedException {
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.processId = processId;
		serviceInfo.exeId = exeId;
		serviceInfo.analyseId = analyseId;
		serviceInfo.masterType = master;
		serviceInfo.logServerUrl = logServiceUrl;
		serviceInfo.statusServerUrl = statusServiceUrl;
		serviceInfo.processName = processName;
		return generatProcessByCmd(localSparkJobsDir, cmds, serviceInfo);
	}

	/**
	 * Only YARN masters are tracked, so a null or any other master leaves the child unregistered.
	 */
	private static void putProcessToManager(String exeId, MineProcess p, String master) throws MineException {
		if (master != null && isYarn(master)) {
			yarnProcessManager.putProcess(exeId, p);
		}
	}

	private static void logErrorWhenSumbitFailed(String exeId, String analyseId, String master, YarnLogger yarnLogger,
			String logServiceUrl, String statusServiceUrl) throws IOException, StatusServiceURLNotSetException {
		// The message is only the filtered ERROR or EXCEPTION lines from the child's stderr file,
		// not its full output.
		String message = logToConsole(yarnLogger);
		logErrorToServer(exeId, analyseId, master, message, logServiceUrl, statusServiceUrl);
	}

	private static void logErrorToServer(String exeId, String analyseId, String master, String message,
			String logServiceUrl, String statusServiceUrl) {
		// A null status URL or the literal "skip" suppresses both the log entry and the FAILED
		// status. The log is sent first, so LogServiceUrlNotSetException also skips the status
		// update.
		if (statusServiceUrl != null && !statusServiceUrl.equals("skip")) {
			try {

				logProcessError(exeId, analyseId, message, logServiceUrl);

				Map<String, Object> paramsStatus = new HashMap<String, Object>();
				paramsStatus.put("exeId", exeId);
				paramsStatus.put("status", "FAILED");
				paramsStatus.put("time", System.currentTimeMillis());
				paramsStatus.put("timemilsec", System.currentTimeMillis());
				paramsStatus.put("directly", true);
				WriteMessageUtils.status(paramsStatus, statusServiceUrl);
			} catch (LogServiceUrlNotSetException e) {
				LOGGER.error(e.getMessage());
			} catch (StatusServiceURLNotSetException e) {
				LOGGER.error(e.getMessage());
			}

		}
	}

	public static void logProcessError(String exeId, String analyseId, String message, String logServiceUrl)
			throws LogServiceUrlNotSetException {
		// A null or blank message sends nothing.
		if (message == null || message.trim().equals(""))
			return;
		Map<String, Object> paramsLogs = new HashMap<String, Object>();
		paramsLogs.put("exeId", exeId);
		StringBuffer sb = new StringBuffer("");
		try {
			// Wraps the message as one JSON entry with the fixed code ALG-E001, status FAILED and
			// the local time. If building it fails, the log request is still sent with an empty
			// message.
			JSONObject o1 = new JSONObject();
			o1.put("id", "process");
			DateFormat formter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			o1.put("time", formter.format(new Date()));
			o1.put("text", message);
			o1.put("code", "ALG-E001");
			o1.put("status", "FAILED");
			sb.append(o1.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		paramsLogs.put("message", sb.toString());
		paramsLogs.put("time", System.currentTimeMillis());
		paramsLogs.put("analyseId", analyseId);
		paramsLogs.put("directly", true);
		WriteMessageUtils.log(paramsLogs, logServiceUrl);
	}

	/**
	 * Scans the child's stderr file for lines containing ERROR or EXCEPTION, in any case. Lines
	 * naming com.valdarex.tempo.exception are skipped first. The size check runs before offer, so
	 * the queue holds at most 101 lines, the most recent ones. A missing file yields an empty
	 * message.
	 */
	private static String logToConsole(YarnLogger yarnLogger) throws FileNotFoundException, IOException {

		File file = new File(yarnLogger.getStdErrorFilePath());
		Queue<String> queue = new LinkedList<String>();
		if (file.exists()) {
			FileReader fReader = new FileReader(new File(yarnLogger.getStdErrorFilePath()));
			BufferedReader br = new BufferedReader(fReader);
			String str = null;
			while ((str = br.readLine()) != null) {
				String strUpper = str.toUpperCase();
				if (strUpper.indexOf("COM.VALDAREX.TEMPO.EXCEPTION") != -1) {
					continue;
				}
				if (strUpper.indexOf("ERROR") != -1 || strUpper.indexOf("EXCEPTION") != -1) {
					if (queue.size() > 100) {
						queue.poll();
					}
					queue.offer(str);
					LOGGER.error("Tempo-mine-process:" + str);
				}

			}
			br.close();
			fReader.close();
		} else {
			LOGGER.error("Tempo-mine-logger: file" + yarnLogger.getStdErrorFilePath() + " not found！");
		}
		String mes = ListUtils.join("\n", queue);
		return mes;
	}

	/**
	 * 生成SPARK-submit 命令.
	 * 
	 * @param xml
	 * @param master
	 * @param filePath
	 * @return
	 * @throws DocumentException
	 * @throws MineException
	 * @throws IOException
	 */

	public static List<String> constuctCMDByProcessParam(String xml, String master, String filePath, String jobName,
			ServiceInfo sf) throws DocumentException, MineException, IOException {
		// Maps ServiceInfo fields onto the command builder's parameter order.
		// yarnClusterTotalExecutorCores becomes --executor-cores and yarnClusterProcessNum becomes
		// --num-executors.
		List<String> cmd = constructSparkJobCmd(xml, filePath, master, sf.exeId,
				sf.yarnClusterTotalExecutorCores, sf.yarnClusterexeEutorMemory, sf.driverMemMax, sf.driverCores,
				sf.yarnClusterProcessNum, jobName);
		return cmd;
	}

	/**
	 * 获取多个XML中最大的amx参数。
	 * 
	 * @param xml
	 * @return
	 * @throws DocumentException
	 */
	public static ServiceInfo getExeIdServiceFromXML(String xml) throws DocumentException {
		// Splits the text on Executor.FLOW_XML_SPLIT_SIGN. The first flow supplies the identity
		// and URLs, and later flows can only raise the five resource numbers, so flows asking for
		// driverMemory 2 and 4 yield 4. A zero-length result occurs only when the text is nothing
		// but separators.
		String[] xmls = xml.split(Executor.FLOW_XML_SPLIT_SIGN);
		if (xmls.length == 0) {
			return null;
		}
		ServiceInfo info = getServiceInfoFromXML(xmls[0]);
		for (int i = 1; i < xmls.length; i++) {
			ServiceInfo serviceInfo = getServiceInfoFromXML(xmls[i]);
			if (serviceInfo.driverCores > info.driverCores) {
				info.driverCores = serviceInfo.driverCores;
			}
			if (serviceInfo.driverMemMax > info.driverMemMax) {
				info.driverMemMax = serviceInfo.driverMemMax;
			}
			if (serviceInfo.yarnClusterexeEutorMemory > info.yarnClusterexeEutorMemory) {
				info.yarnClusterexeEutorMemory = serviceInfo.yarnClusterexeEutorMemory;
			}
			if (serviceInfo.yarnClusterProcessNum > info.yarnClusterProcessNum) {
				info.yarnClusterProcessNum = serviceInfo.yarnClusterProcessNum;
			}
			if (serviceInfo.yarnClusterTotalExecutorCores > info.yarnClusterTotalExecutorCores) {
				info.yarnClusterTotalExecutorCores = serviceInfo.yarnClusterTotalExecutorCores;
			}
		}
		return info;
	}

	/**
	 * 封装参数获取.
	 * 
	 * @param params
	 * @return
	 */
	public static ServiceInfo getServiceInfo(Map<String, String> params) {
		// Missing keys give empty strings and a value of 1 for each number, unlike the default of
		// 2 used when parsing XML. hasRNode is always false on this path.
		return (new ServiceInfo(MapUtils.getString(params, "exeId", ""),
				MapUtils.getString(params, "log_service_url", ""),
				MapUtils.getString(params, "status_service_url", ""), MapUtils.getString(params, "analyseId", ""),
				MapUtils.getString(params, "pId", ""), MapUtils.getIntValue(params, "driverCpu", 1),
				MapUtils.getIntValue(params, "driverMemory", 1), MapUtils.getString(params, "masterType", ""),
				MapUtils.getString(params, "appName", ""), MapUtils.getIntValue(params, "totalExecutorCores", 1),
				MapUtils.getIntValue(params, "executorMemory", 1), MapUtils.getIntValue(params, "exeProcessNum", 1),
				false));
	}

	/**
	 * 从XML中获取 资源参数相关信息。<br>
	 * 包括：<br>
	 * exeId
	 * logServerUrl<br>
	 * statusSeverUrl<br>
	 * analyseId<br>
	 * processId <br>
	 * driverCores <br>
	 * driverMemMax<br>
	 * masterType<br>
	 * processName<br>
	 * 
	 * @param xml
	 * @return
	 * @throws DocumentException
	 */
	private static ServiceInfo getServiceInfoFromXML(String xml) throws DocumentException {
		// deal args
		Document doc = parseXmlText(xml);
		// Identity fields come from attributes on the root element, and the resource and URL
		// values come from the parameters that Executor.extactParams collects.
		Element rootEl = doc.getRootElement();
		String exeId = rootEl.attributeValue("exeId");
		String pId = rootEl.attributeValue("pId");
		String pName = rootEl.attributeValue("appName");
		String anaId = rootEl.attributeValue("analyseId");
		String anaName = rootEl.attributeValue("analyseName");
		String projectId = rootEl.attributeValue("projectId");
		String projectName = rootEl.attributeValue("projectName");
		String userCode = rootEl.attributeValue("userCode");
		String userName = rootEl.attributeValue("userName");

		// log
		Map<String, Object> params = Executor.extactParams(rootEl);
		// Both URL parameters must be present, since toString is called on them without a null
		// check.
		String logServiceUrl = params.get("log_service_url").toString();
		String statusServiceUrl = params.get("status_service_url").toString();
		// core
		Object corseObj = params.get("driverCpu");
		// Each resource value defaults to 2 when missing or blank. A non-numeric value throws
		// NumberFormatException from parseInt.
		int driverCores = 2;
		if (corseObj != null && !"".equals(corseObj.toString().trim())) {
			driverCores = Integer.parseInt(corseObj.toString().trim());
		}
		// mem
		int driverMem = 2;
		Object driverMemObj = params.get("driverMemory");
		if (driverMemObj != null && !"".equals(driverMemObj.toString().trim())) {
			driverMem = Integer.parseInt(driverMemObj.toString());
		}
		// masterType
		Object masterType = params.get("masterType");
		String masterTypeStr = "";
		if (masterType != null && !"".equals(masterType.toString().trim())) {
			masterTypeStr = masterType.toString();
		}
		// yarn相关的配置
		Object tcExc = params.get("totalExecutorCores");
		Object tcEm = params.get("executorMemory");
		Object exeProcessNumObj = params.get("exeProcessNum");

		int totalExecutorCores = 2;
		if (tcExc != null && !"".equals(tcExc.toString().trim())) {
			totalExecutorCores = Integer.parseInt(tcExc.toString());
		}

		int executorMemory = 2;
		if (tcEm != null && !"".equals(tcEm.toString().trim())) {
			executorMemory = Integer.parseInt(tcEm.toString());
		}

		int exeProcessNum = 2;
		if (exeProcessNumObj != null && !"".equals(exeProcessNumObj.toString())) {
			exeProcessNum = Integer.parseInt(exeProcessNumObj.toString());
		}

		// The client-mode flag becomes hasRNode, which later makes submitToSparkServer switch the
		// job to yarn-client.
		boolean isClientMode = ClientMode.is(rootEl);
		ServiceInfo sf = (new ServiceInfo(exeId, logServiceUrl, statusServiceUrl, anaId, pId, driverCores, driverMem,
				masterTypeStr, pName, totalExecutorCores, executorMemory, exeProcessNum, isClientMode));
		sf.setAnaName(anaName);
		sf.setProjectId(projectId);
		sf.setProjectName(projectName);
		sf.setUserCode(userCode);
		sf.setUserName(userName);
		sf.setAnaName(anaName);
		return sf;
	}

	/**
	 * 解析XML文本，不加载外部实体及外部DTD.
	 * 
	 * @param xml
	 * @return
	 * @throws DocumentException
	 */
	private static Document parseXmlText(String xml) throws DocumentException {
		// Turns off external general entities, external parameter entities and external DTD
		// loading before reading. A parser that rejects a feature only logs a warning, and parsing
		// goes ahead.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * For YARN the path is fs.defaultFS plus the flow XML directory plus "<processId>.xml", adding
	 * a "/" only when the directory lacks one. Any file already there is deleted before the XML is
	 * written. Other masters write UTF-8 bytes to the local jobmetas directory.
	 */
	private static String buildXmlFile(String processId, String xml, String master) throws Exception {
		String filePath = "";
		if (isYarn(master)) {
			String flowXMLHdfsPathGeted = getFlowXmlHdfsPath();
			LOGGER.info("tempo-mine-getFlowXmlHdfsPath:" + flowXMLHdfsPathGeted);
			filePath = HdfsUtil.getFsdefaultFS() + flowXMLHdfsPathGeted
					+ (flowXMLHdfsPathGeted.endsWith("/") ? "" : "/") + processId + ".xml";
			HdfsUtil.deleteFileByDirectory(filePath);
			HdfsUtil.copyString(xml, filePath);
		} else {
			filePath = MinePathConstantsUtils.getLocalSparkJobsDir("jobmetas") + "/" + processId + ".xml";
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(xml.getBytes("UTF-8"));
			fos.flush();
			fos.close();
		}
		return filePath;
	}

	/**
	 * Compares the constants with the argument, so a null master gives false instead of throwing.
	 */
	private static boolean isYarn(String master) throws MineException {
		// kill passes the address of a mine server as well
		return YARN_CLIENT.equals(master) || YARN_CLUSTER.equals(master);
	}

	/**
	 * 生成提交命令.
	 * 
	 * @param xml
	 * @param processMetaXMLHdfsPath
	 * @param master
	 * @param exId
	 * @param totalExecutorCores
	 * @param executorMemory
	 * @param driverMemory
	 * @param driverCores
	 * @param exeProcessNum
	 * @param jobName
	 * @return
	 * @throws MineException
	 * @throws IOException
	 */
	private static List<String> constructSparkJobCmd(String xml, String processMetaXMLHdfsPath, String master,
			String exId, int totalExecutorCores, int executorMemory, int driverMemory, int driverCores,
			int exeProcessNum, String jobName) throws MineException, IOException {
		// "yarn-cluster" splits into "--master yarn --deploy-mode cluster". A master with fewer
		// than two parts throws, and any parts after the second are ignored.
		String submitcmd = "spark-submit";
		if (isWindows()) {
			submitcmd = "spark-submit.cmd";
		}
		String command = getSparkHome() + "/bin/" + submitcmd;
		String[] deployMaster = master.split("-");
		if (deployMaster.length < 2) {
			throw new MineException(
					"Tempo-mine:Wrong master configration must be \"yarn-cluster\" or \"yarn-client\",but the actural is \""
							+ master + "\"");
		}
		/* 各种参数 */
		String sparkmaster = "--master";
		String sparkmasterV1 = deployMaster[0];
		String sparkmasterV2 = "--deploy-mode";
		String sparkmasterV3 = deployMaster[1];

		String sparkJobName = "--name";
		String sparkJobNameV = jobName;
		String totalExecutorCoresCMD = "--executor-cores";
		String totalExecutorCoresCMDV = "" + totalExecutorCores;
		String executorMemoryCMD = "--executor-memory";
		String executorMemoryCMDV = executorMemory + "g";
		String driverMemoryCMD = "--driver-memory";
		String driverMemoryCMDV = driverMemory + "g";

		String driverCoresCMD = "--driver-cores";
		String driverCoresCMDV = "" + driverCores;
		String numExecutors = "--num-executors";
		String numExecutorsV = "" + exeProcessNum;
		String excutorClass = "--class";
		String excutorClassV = "com.valdarex.tempo.mine.server.executor.Executor";
		String excutorClassV1 = "spark-internal";
		String metaParam = processMetaXMLHdfsPath;

		YarnResourcesZiper ziper = new YarnResourcesZiper(sparkHome);
		List<String> cmd = new ArrayList<String>();
		cmd.add(sparkmaster);
		cmd.add(sparkmasterV1);
		cmd.add(sparkmasterV2);
		cmd.add(sparkmasterV3);
		// The queue starts as the configured value or "mine-queue" if unset. When a web session
		// holds a logged-in user whose job queue has a non-blank code, that code replaces it.
		// Outside a web request, the Shiro lookup throws and the failure is only logged.
		String jobQueueName = Configuration.getConfigValue("tempo_mine_job_queue_name") == null ? "mine-queue"
				: Configuration.getConfigValue("tempo_mine_job_queue_name");
		Object obj = null;
		try {
			obj = SecurityUtils.getSubject().getSession().getAttribute("userInfo");
		} catch (Exception e) {
			LOGGER.info("非web环境，无法获取登录用户");
		}
		if (obj != null) {
			User userInfo = (User) obj;
			String userid = userInfo.getUserId();
			IJobQueueService queueService = MupBeanUtils.getBean(IJobQueueService.class);
			if (queueService != null) {
				JobQueue queue = queueService.getQueueByUserid(userid);
				if (queue != null) {
					String queueCode = queue.getCode();
					if (StringUtils.isNotBlank(queueCode)) {
						jobQueueName = queueCode;
					}
				}
			}
		}

		// A configured value that is an empty string passes the null test above but is blank here,
		// so no --queue argument is added.
		if (StringUtils.isNotBlank(jobQueueName)) {
			cmd.add("--queue");
			cmd.add(jobQueueName);
		}
		cmd.add(sparkJobName);
		cmd.add(sparkJobNameV);
		cmd.add("--files");
		// Ships the resource files bundled from the current sparkHome with every job.
		cmd.add(ziper.getResourcesFiles());
		// --jars
		List<String> jars = ExtraJarsUtil.genJars(xml);
		// --jars is added only when the flow needs extra jars, joined with commas.
		if (jars != null && jars.size() > 0) {
			cmd.add("--jars");
			cmd.add(StringUtils.join(jars, ","));
		}
		// Memory sizes get a "g" suffix, so executorMemory 4 becomes "4g".
		cmd.add(executorMemoryCMD);
		cmd.add(executorMemoryCMDV);
		cmd.add(totalExecutorCoresCMD);
		cmd.add(totalExecutorCoresCMDV);
		cmd.add(driverMemoryCMD);
		cmd.add(driverMemoryCMDV);
		cmd.add(driverCoresCMD);
		cmd.add(driverCoresCMDV);
		cmd.add(numExecutors);
		cmd.add(numExecutorsV);
		// Launches Executor as the main class with "spark-internal" as the primary resource, and
		// the flow XML path as the argument that Executor receives.
		cmd.add(excutorClass);
		cmd.add(excutorClassV);
		cmd.add(excutorClassV1);
		cmd.add(metaParam);

		String cmdParamsStr = ListUtils.join(" ", cmd);

		List<String> cmdReturn = new ArrayList<String>();
		LOGGER.info("TEMPO-MINE spark command: " + command);
		LOGGER.info("TEMPO-MINE cmdParamsStr: " + cmdParamsStr);

		// The spark-submit path comes first so the list can be given to ProcessBuilder unchanged.
		cmdReturn.add(command);
		cmdReturn.addAll(cmd);
		return cmdReturn;
	}

	static boolean isWindows() {
		return OsUtils.isWindows();
	}

	private static String getSparkHome() {
		// Passes the shared sparkHome through OsUtils.processFirstSlash before "/bin/" is
		// appended.
		return processFirstSlash(sparkHome);
	}

	private static String processFirstSlash(String path) {
		return OsUtils.processFirstSlash(path);
	}

	/**
	 * Mutable carrier of a job's identity, service URLs, resource sizes and master type. This
	 * class reads and writes its package-private fields directly, and the submit path changes
	 * exeId and masterType in place.
	 */
	public static class ServiceInfo {
		String exeId;
		String logServerUrl;
		String statusServerUrl;
		String analyseId;
		String processId;
		String processName;
		String userName;
		String userCode;
		String projectName;
		String projectId;
		String anaName;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUserCode() {
			return userCode;
		}

		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}

		public String getProjectName() {
			return projectName;
		}

		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public String getAnaName() {
			return anaName;
		}

		public void setAnaName(String anaName) {
			this.anaName = anaName;
		}

		/**
		 * Resource defaults of 2 apply only to the no-argument constructor. The memory values
		 * become "g" sizes in the spark-submit command, and driverMemMax also feeds the
		 * planned-memory check.
		 */
		int driverCores = 2;
		int driverMemMax = 2;
		String masterType = "";
		int yarnClusterTotalExecutorCores = 2;
		int yarnClusterexeEutorMemory = 2;
		int yarnClusterProcessNum = 2;

		/**
		 * When true, submitToSparkServer switches the job to yarn-client and records that here.
		 */
		boolean hasRNode = false;

		/**
		 * Arguments are positional, with processName after masterType, so callers must keep this
		 * order.
		 */
		public ServiceInfo(String exeId, String logServerUrl, String statusServerUrl, String analyseId,
				String processId, int driverCores, int driverMemMax, String masterType, String processName,
				int yarnClusterTotalExecutorCores, int yarnClusterexeEutorMemory, int yarnClusterProcessNum,
				boolean hasRNode) {
			this.exeId = exeId;
			this.logServerUrl = logServerUrl;
			this.statusServerUrl = statusServerUrl;
			this.analyseId = analyseId;
			this.processId = processId;
			this.masterType = masterType;
			this.processName = processName;
			this.driverCores = driverCores;
			this.driverMemMax = driverMemMax;
			this.yarnClusterTotalExecutorCores = yarnClusterTotalExecutorCores;
			this.yarnClusterexeEutorMemory = yarnClusterexeEutorMemory;
			this.yarnClusterProcessNum = yarnClusterProcessNum;
			this.hasRNode = hasRNode;
		}

		public ServiceInfo() {

		}

		public String getExeId() {
			return exeId;
		}

		public void setExeId(String exeId) {
			this.exeId = exeId;
		}

		public String getLogServerUrl() {
			return logServerUrl;
		}

		public void setLogServerUrl(String logServerUrl) {
			this.logServerUrl = logServerUrl;
		}

		public String getStatusServerUrl() {
			return statusServerUrl;
		}

		public void setStatusServerUrl(String statusServerUrl) {
			this.statusServerUrl = statusServerUrl;
		}

		public String getAnalyseId() {
			return analyseId;
		}

		public void setAnalyseId(String analyseId) {
			this.analyseId = analyseId;
		}

		public String getProcessId() {
			return processId;
		}

		public void setProcessId(String processId) {
			this.processId = processId;
		}

		public String getProcessName() {
			return processName;
		}

		public void setProcessName(String processName) {
			this.processName = processName;
		}

		public int getDriverCores() {
			return driverCores;
		}

		public void setDriverCores(int driverCores) {
			this.driverCores = driverCores;
		}

		public int getDriverMemMax() {
			return driverMemMax;
		}

		public void setDriverMemMax(int driverMemMax) {
			this.driverMemMax = driverMemMax;
		}

		public String getMasterType() {
			return masterType;
		}

		public void setMasterType(String masterType) {
			this.masterType = masterType;
		}

		public int getYarnClusterTotalExecutorCores() {
			return yarnClusterTotalExecutorCores;
		}

		public void setYarnClusterTotalExecutorCores(int yarnClusterTotalExecutorCores) {
			this.yarnClusterTotalExecutorCores = yarnClusterTotalExecutorCores;
		}

		public int getYarnClusterexeEutorMemory() {
			return yarnClusterexeEutorMemory;
		}

		public void setYarnClusterexeEutorMemory(int yarnClusterexeEutorMemory) {
			this.yarnClusterexeEutorMemory = yarnClusterexeEutorMemory;
		}

		public int getYarnClusterProcessNum() {
			return yarnClusterProcessNum;
		}

		public void setYarnClusterProcessNum(int yarnClusterProcessNum) {
			this.yarnClusterProcessNum = yarnClusterProcessNum;
		}

		public boolean isHasRNode() {
			return hasRNode;
		}

		public void setHasRNode(boolean hasRNode) {
			this.hasRNode = hasRNode;
		}

	}

	/**
	 * 提交算法申请
	 * 
	 * @param xml
	 *            要执行的算法
	 * @param master
	 *            任务的提交方式
	 * @param exeid
	 *            指定执行ID
	 * @return 任务提交的目标（服务地址或提交方式）
	 * @throws Exception
	 *             任务提交失败
	 */
	public static String submit(String xml, String master, String exeid) throws Exception {
		// The caller's master is only a fallback. A masterType in the XML replaces it unless it is
		// blank or the literal text "null".
		master = master.trim();
		// get jobinfo
		ServiceInfo sf = getExeIdServiceFromXML(xml);
		LOGGER.info("sf.masterType:" + sf.masterType);
		if (sf.masterType != null && (!sf.masterType.trim().equals("")) && (!sf.masterType.trim().equals("null"))) {
			master = sf.masterType.trim();
		}
		// The data bank paths are added after ServiceInfo has been read from the original text.
		xml = bulidByXMLStr(xml);
		return submit(master, exeid, sf, xml);
	}
	
	public static String submit(String[] flowXMLs, String master, String exeid) throws Exception {

		// A null or empty array returns null without registering anything.
		if (flowXMLs == null || flowXMLs.length == 0) {
			return null;
		}
		master = master.trim();
		String xml = flowXMLs[0];
		// get jobinfo
		ServiceInfo sf = getExeIdServiceFromXML(xml);
		StringBuffer sb = new StringBuffer();
		LOGGER.info("sf.masterType:" + sf.masterType);
		if (sf.masterType != null && (!sf.masterType.trim().equals("")) && (!sf.masterType.trim().equals("null"))) {
			master = sf.masterType.trim();
		}
		for (int i = 0; i < flowXMLs.length; i++) {
			sb.append(bulidByXMLStr(flowXMLs[i]));
			if (i < flowXMLs.length - 1) {
				sb.append(Executor.FLOW_XML_SPLIT_SIGN);
			}
		}
		return submit(master, exeid, sf, sb.toString());
	}

	private static String submit(String master, String exeid, ServiceInfo sf, String xml)
			throws MineException, Exception {
		// Validates the master first, so an unsupported value throws before the exeId is
		// registered.
		EJOBTYPE type = getProcessJobType(master);

		MineProcess process = new MineProcess(type);

		process.setServiceInfo(sf);
		process.setProcessStatus(MineProcess.EPROCESS_STATUS.SUBMITING);

		// A null exeid falls back to the one in the XML. Both the final exeId and master are
		// written into sf for the later steps.
		if (exeid == null) {
			exeid = sf.exeId;
		}
		sf.exeId = exeid;
		sf.masterType = master;
		TempoJobProcessManager.getAllProcesses().put(exeid, process);

		// Server jobs are not tracked here, so the entry is removed before dispatch. Process jobs
		// are removed only on ResourceNotEnoughException, and YARN jobs on any exception.
		// Successful process and YARN jobs stay registered until kill removes them.
		if (MERIT_SERVER.equals(master)) {
			TempoJobProcessManager.getAllProcesses().remove(exeid);
			return submitToMeritServer(xml);
		} else if (MERIT_PROCESS.equals(master)) {
			try {
				return submitToNewProcess(xml, sf);
			} catch (ResourceNotEnoughException e) {
				TempoJobProcessManager.getAllProcesses().remove(exeid);
				throw e;
			}

		} else if (isYarn(master)) {
			try {
				submitToSparkServer(xml, sf);
				return master;
			} catch (Exception e) {
				TempoJobProcessManager.getAllProcesses().remove(exeid);
				throw e;
			}
		}
		throw new MineException("Illegal service type:" + master);
	}

	/**
	 * 为数据集节点补充本地文件路径；yarn-cluster方式下将文件上传HDFS并记录HDFS路径
	 * 
	 * @param xml
	 * @throws Exception
	 */

	public static Element uploadDataBankFileAndModifyFlowXMLNode(Element xml) throws Exception {
		// Does nothing unless a home directory is set. Otherwise it edits a freshly parsed copy
		// and returns that copy's root, so the caller must use the return value. Uploads to HDFS
		// happen only when the masterType parameter is exactly the yarn-cluster value, not
		// yarn-client.
		if (PluginsEnvUtils.getTempoHome() != null) {
			try {
				Document doc = parseXmlText(xml.asXML());

				Element process = doc.getRootElement();
				List<Element> masterTypeEle = process.selectNodes("parameter[@key='masterType']");
				String hdfsPath = "";
				if (masterTypeEle.size() > 0 && masterTypeEle.get(0).attributeValue("value") != null
						&& masterTypeEle.get(0).attributeValue("value").equals(EJOBTYPE.YARN_CLUSTER.getValue())) {
					hdfsPath = HdfsUtil.getFsdefaultFS() + MinePathConstantsUtils.getFlowDatabankHdfsPath();
				}

				// readdatabank operators resolve under "minedatabank" and exampledata operators
				// under "initcasedata".
				List<Element> readDataBankEle = process.selectNodes("operator[@nodeType='readdatabank']");
				List<Element> exampledataEle = process.selectNodes("operator[@nodeType='exampledata']");

				for (int i = 0; i < readDataBankEle.size(); i++) {

					String filePath = generateDataBankPath(readDataBankEle.get(i), "minedatabank");

					uploadDataToHdfs(hdfsPath, readDataBankEle, i, filePath);
				}

				for (int i = 0; i < exampledataEle.size(); i++) {

					String filePath = generateDataBankPath(exampledataEle.get(i), "initcasedata");

					uploadDataToHdfs(hdfsPath, exampledataEle, i, filePath);
				}
				xml = process;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return xml;
	}

	/**
	 * Always adds a filePath parameter. hdfsFilePath stays empty unless an HDFS base is given, in
	 * which case the file is uploaded to "<base>/<fileId>/<curFileName>" and that path is
	 * recorded. Both new parameters are added to the i-th operator.
	 */
	private static void uploadDataToHdfs(String hdfsPath, List<Element> readDataBankEle, int i, String filePath)
			throws IOException {
		Element fileEle = DocumentHelper.createElement("parameter");
		fileEle.addAttribute("key", "filePath");
		fileEle.addAttribute("value", filePath);
		readDataBankEle.get(i).add(fileEle);
		Element hdfsEle = DocumentHelper.createElement("parameter");
		hdfsEle.addAttribute("key", "hdfsFilePath");
		hdfsEle.addAttribute("value", "");
		if (!hdfsPath.trim().equals("")) {

			List<Element> fileIds = readDataBankEle.get(i).selectNodes("parameter[@key='fileId']");
			List<Element> curFileNames = readDataBankEle.get(i).selectNodes("parameter[@key='curFileName']");

			hdfsEle.addAttribute("value", "error");

			String fileId = fileIds.get(0).attributeValue("value");
			// An empty fileId gets a fresh UUID for the HDFS directory only. The local filePath
			// was already built from the empty value.
			if ("".equals(fileId)) {
				fileId = IDGenerator.getUUID();
			}

			String directPath = hdfsPath + "/" + fileId + "/" + curFileNames.get(0).attributeValue("value");
			HdfsUtil.uploadFileOrDirToHdfs(filePath, directPath, true, null);

			hdfsEle.addAttribute("value", directPath);
		}
		readDataBankEle.get(i).add(hdfsEle);
	}

	public static String generateDataBankPath(Element ele, String pathName) {
		// Builds "<home>/appdata/<pathName>/<themeId>/<flowId>/<fileId>/<curFileName>". Each of
		// the four parameters must exist on the operator, since the first match is read without a
		// size check.
		String filePath = PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + pathName;
		String baseDir = filePath;

		List<Element> fileIds = ele.selectNodes("parameter[@key='fileId']");
		List<Element> curFileNames = ele.selectNodes("parameter[@key='curFileName']");
		List<Element> themeIds = ele.selectNodes("parameter[@key='themeId']");
		List<Element> flowIds = ele.selectNodes("parameter[@key='flowId']");
		filePath += File.separator + themeIds.get(0).attributeValue("value");
		filePath += File.separator + flowIds.get(0).attributeValue("value");
		filePath += File.separator + fileIds.get(0).attributeValue("value");
		filePath += File.separator + curFileNames.get(0).attributeValue("value");
		return requireInsideDir(baseDir, filePath);
	}

	private static String requireInsideDir(String baseDir, String filePath) {
		// Both paths are made absolute and normalized before comparing, so a fileId such as
		// "../../x" that climbs above the base throws IllegalArgumentException. The original,
		// un-normalized string is returned.
		Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
		Path target = new File(filePath).toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("Data file path is outside of " + baseDir + ": " + filePath);
		}
		return filePath;
	}

	private static String bulidByXMLStr(String xml) throws DocumentException, Exception {
		// Parse, add the data bank paths, and serialize the rewritten root back to text.
		Document doc = parseXmlText(xml);
		Element ele = uploadDataBankFileAndModifyFlowXMLNode(doc.getRootElement());
		xml = ele.asXML();
		return xml;
	}
}
