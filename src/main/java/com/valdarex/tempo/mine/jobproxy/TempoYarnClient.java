/*
 * Kills YARN applications, fetches their aggregated logs and decides whether the application
 * behind a job execution id is still alive. Kills run either as a "yarn application -kill" process
 * or through a YarnClient built on one lazily created YarnConfiguration that all client calls
 * share. The liveness check reads yarn-site.xml once. It then asks either the resource manager's
 * REST state endpoint or the YarnClient API, and it tolerates several consecutive non-live answers
 * per execution id before reporting the application gone. Kerberos login happens before client
 * calls, either directly or through a login cached for five hours.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.jobproxy.utils.ListUtils;
import com.valdarex.tempo.mine.jobproxy.utils.TwoTuple;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.utils.HttpClientUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.logaggregation.ContainerLogsRequest;
import org.apache.hadoop.yarn.logaggregation.LogCLIHelpers;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.log4j.Logger;

/**
 * @description： 用于操作  kill 和 log yarn 应用
 */

public class TempoYarnClient {

    private static final Logger LOGGER = Logger.getLogger(TempoYarnClient.class);

    /**
     * Template whose <address> placeholder is replaced once, on the first isAppAlive call, with
     * the first usable resource manager web address, and whose <appId> placeholder is filled per
     * request; it becomes null when REST is not used.
     */
    private static String restAppsAddress = "http://<address>/ws/v1/cluster/apps/<appId>/state";
    /**
     * Guards the one-time yarn-site.xml read in isAppAlive; once it is set, later changes to that
     * file are not seen.
     */
    private static boolean loaded = false;
    /**
     * Counts, per execution id, consecutive checks that did not find the application live; an
     * entry is removed as soon as a live state is seen or the count reaches FAILED_TRY_TIMES.
     */
    private static Map<String, Integer> checkPool = new ConcurrentHashMap<>();
    /**
     * Since counting starts at 1, the fifth consecutive non-live check is the first for which
     * isAppAlive returns false.
     */
    private static final int FAILED_TRY_TIMES = 5;
    private static boolean yarnHA = false;
    private static List<String> yarnRmList = null;
    private static boolean useClientApi = false;
    private static YarnConfiguration yarnConf;
    /**
     * Milliseconds of the last successful login through loginYarn; zero means none yet.
     */
    private static long lastLoginTime = 0L;

    /**
     * 根据命令行 kill 进程和对应的 yanr 应用
     *
     * @param yarnAppId
     * @param exeId
     * @param control
     * @return
     * @throws Exception
     */
    public static String killByCmd(String yarnAppId, String exeId, TempoMineYarnAppIdController control, String master,
                                   String logServiceUrl, String statusServiceUrl) throws Exception {
        // The id handed to the kill command comes from the controller rather than directly from
        // yarnAppId.
        String yarnAppIdAll = control.extrackYarnIdAll(yarnAppId);

        List<String> cmd = new ArrayList<>();

        String yarnCmd = "yarn";
        // Only the launcher file name differs between platforms.
        if (SparkSubmitterProxy.isWindows()) {
            yarnCmd = "yarn.cmd";
        }

        // The resulting command is <hadoop home>/bin/yarn application -kill <id>, passed as
        // separate arguments, so no shell quoting is involved.
        cmd.add(MinePathConstantsUtils.getHadoop_home() + File.separator + "bin" + File.separator + yarnCmd);
        cmd.add("application");
        cmd.add("-kill");
        cmd.add(yarnAppIdAll);

        String killLogsDir = MinePathConstantsUtils.getLocalSparkJobsDir("logs");
        LOGGER.info("Tempo-mine-kill cmd is :" + ListUtils.join(" ", cmd));
        // The kill runs as a tracked process named "Yarn-ToKill-" plus the execution id, with its
        // output under the Spark jobs logs folder, which is the path returned to the caller.
        SparkSubmitterProxy.generatProcessByCmd("Yarn-ToKill-" + exeId, killLogsDir, cmd, exeId, null, master,
                logServiceUrl, statusServiceUrl, "Yarn-ToKill-" + exeId);
        return killLogsDir;
    }

    /**
     * 通过 yarn module 抓取日志
     *
     * @param yarnAppId
     */
    public static String logByYarnClient(String yarnAppId, String exeId) throws IOException {
        // Any failure, including an id that extractStampId cannot split (a null tuple), is logged
        // and yields "Empty yarn log." instead of an exception.
        LogCLIHelpers logCliHelper = new LogCLIHelpers();
        YarnConfiguration yarnConf = getYarnConf();
        logCliHelper.setConf(yarnConf);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream pStream = new PrintStream(baos, true, StandardCharsets.UTF_8.name());
        int resultCode = -1;
        String content = null;
        java.nio.file.Path logDir = null;
        try {
            // If login throws, resultCode stays -1 and the warning below is logged as well.
            KerberosUtil.loginYarn(yarnConf);
            String appOwner = getUserName();
            // For "application_1434067907654_0225" this gives stamp "1434067907654" and id "0225",
            // which parseInt turns into 225.
            TwoTuple<String, String> stampId = TempoYarnClient.extractStampId(yarnAppId);
            String stamp = stampId.first;
            String id = stampId.second;

            ApplicationId appId = ApplicationId.newInstance(Long.parseLong(stamp), Integer.parseInt(id));
            // Zero means success; any other code is only logged as a warning below, and whatever
            // output was captured is still returned.
            // Hadoop 3 writes the logs as files into the request's local folder; they are read
            // into pStream from there.
            logDir = java.nio.file.Files.createTempDirectory("tempo-yarnlogs");
            resultCode = logCliHelper.dumpAllContainersLogs(new ContainerLogsRequest(appId, null, true, appOwner,
                    null, null, null, logDir.toString(), null, Long.MAX_VALUE, null));
            // Every file under the temporary folder, searched recursively with no extension
            // filter, is appended in listing order into one text.
            for (File f : org.apache.commons.io.FileUtils.listFiles(logDir.toFile(), null, true)) {
                pStream.print(org.apache.commons.io.FileUtils.readFileToString(f, StandardCharsets.UTF_8));
            }

            content = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error(e.getMessage() + "; yarnAppId:" + yarnAppId, e);
        } finally {
            // The temporary folder is removed even when the dump or the read fails; deleteQuietly
            // ignores deletion errors.
            if (logDir != null) {
                org.apache.commons.io.FileUtils.deleteQuietly(logDir.toFile());
            }
            baos.close();
            pStream.close();
        }
        // Also true when an exception left resultCode at its initial -1.
        if (resultCode != 0) {
            LOGGER.warn("Get yarn log failed by exeId: [" + exeId + "] and yarnAppId:[" + yarnAppId + "].");
        }
        return content == null ? "Empty yarn log." : content;
    }

    /**
     * 当前系统登录用户名
     *
     * @return 登录用户名
     * @throws IOException
     */
    private static String getUserName() throws IOException {
        // A non-blank tempo_mine_hadoop_user_name property overrides the Hadoop user;
        // whitespace-only values count as unset.
        String confUserName = LoadProperties.getPro("tempo_mine_hadoop_user_name");
        if (confUserName != null && !confUserName.trim().equals("")) {
            return confUserName;
        }
        return UserGroupInformation.getCurrentUser().getShortUserName();
    }

    /**
     * 通过yarnclient kill 应用
     *
     * @param yarnAppId
     * @param control
     * @throws YarnException
     * @throws IOException
     */
    public static void killByYarnClient(String yarnAppId, TempoMineYarnAppIdController control)
            throws YarnException, IOException, MineException {
        // Logs in with a null configuration, unlike the log path, which passes the shared one.
        KerberosUtil.loginYarn(null);
        String stamp = control.extractYarnStamp(yarnAppId);
        String id = control.extractYarnId(yarnAppId);
        stopYarnApp(stamp, id);
        // Reached only when the kill returns normally, so a failed kill leaves the application-id
        // file in place.
        control.deleteAppidFile();
    }

    /**
     * Takes the stamp and sequence parts separately and does no login itself, so callers log in
     * first; the client is stopped even when the kill throws.
     */
    public static void stopYarnApp(String stamp, String id) throws YarnException, IOException {
        ApplicationId appId = ApplicationId.newInstance(Long.parseLong(stamp), Integer.parseInt(id));
        YarnClient yarnClient = YarnClient.createYarnClient();
        YarnConfiguration yarnConf = getYarnConf();
        yarnClient.init(yarnConf);
        try {
            yarnClient.start();
            yarnClient.killApplication(appId);
        } finally {
            yarnClient.stop();
        }
    }

    /**
     * 停止Yarn应用
     *
     * @param appId ApplicationId格式为 {@code application_1434067907654_0225} .
     * @throws YarnException
     * @throws IOException
     */
    public static void stopYarnApp(String appId) throws YarnException, IOException, MineException {
        KerberosUtil.loginYarn(null);
        // Parses the full id text directly instead of taking its parts from a controller.
        ApplicationId applicationId = ConverterUtils.toApplicationId(appId);
        YarnClient yarnClient = YarnClient.createYarnClient();
        YarnConfiguration yarnConf = getYarnConf();
        yarnClient.init(yarnConf);
        try {
            yarnClient.start();
            yarnClient.killApplication(applicationId);
        } finally {
            yarnClient.stop();
        }
    }

    /**
     * Get YarnConfiguration Object with hadoop environment.
     *
     * @return Return: YarnConfiguration
     */
    private static YarnConfiguration getYarnConf() {
        // Built once from a default Configuration, which loads the Hadoop resources found on the
        // classpath, then reused by every caller in this class.
        if (yarnConf == null) {
            Configuration hadoopConf = new Configuration();
            yarnConf = new YarnConfiguration(hadoopConf);
        }
        return yarnConf;
    }

    /**
     * Login With Kerberos if needed.
     */
    protected static void loginYarn() {
        // 5 * 60 * 60 * 1000 is 18,000,000 ms; a failed login leaves lastLoginTime unchanged, so
        // the next call tries again.
        if (lastLoginTime != 0L && System.currentTimeMillis() - lastLoginTime <= (5 * 60 * 60 * 1000)) { // 5 hours
            return;
        } else {
            try {
                KerberosUtil.loginYarn(getYarnConf());
                lastLoginTime = System.currentTimeMillis();
            } catch (MineException | IOException e) {
                // A failed login is only printed, and the caller goes on with whatever credentials
                // are current.
                e.printStackTrace();
            }
        }
    }

    /**
     * Verify yarn application status.
     *
     * @param appId Yarn application id.
     * @return Application status.
     * @throws IOException  IO Exception
     * @throws YarnException Yarn Exception
     */
    protected static int verifyApplicationState(ApplicationId appId) throws IOException, YarnException {
        // Uses the cached login, so at most one real login happens every five hours.
        loginYarn();
        YarnClient yarnClient = createYarnClient();

        try {
            ApplicationReport appReport = yarnClient.getApplicationReport(appId);
            LOGGER.info(appId + " state : " + appReport.getYarnApplicationState());
            // Maps NEW, NEW_SAVING, SUBMITTED, ACCEPTED and RUNNING to 0; FINISHED, FAILED, KILLED
            // and any other state map to -1.
            switch (appReport.getYarnApplicationState()) {
                case NEW:
                case NEW_SAVING:
                case SUBMITTED:
                case ACCEPTED:
                case RUNNING:
                    return 0;
                default:
                    break;
            }

            return -1;
        } finally {
            // createYarnClient returns an already started client, so closing it falls to this
            // method.
            yarnClient.close();
        }
    }

    /**
     * get stamp id and app id by yarn application id string.
     *
     * @param applicationId Yarn application id.
     * @return stamp id and app id.
     */
    public static TwoTuple<String, String> extractStampId(String applicationId) {
        // Only ids with exactly three underscore-separated parts are accepted; anything else
        // returns null, which callers must handle.
        String[] splits = applicationId.split("_");
        if (splits.length == 3) {
            return new TwoTuple<>(splits[1], splits[2]);
        }
        return null;
    }

    /**
     * Create YarnClient.
     *
     * @return YarnClient
     */
    protected static YarnClient createYarnClient() {
        // The returned client is already started; the caller owns it and must close it.
        YarnClient yarnClient = YarnClient.createYarnClient();
        YarnConfiguration yarnConf = getYarnConf();
        yarnClient.init(yarnConf);
        yarnClient.start();
        return yarnClient;
    }

    /**
     * 应用是否运行中
     *
     * @param exeId
     * @return
     */
    public static boolean isAppAlive(String exeId) {
        // The first call fixes the checking mode for the rest of the run. REST is used when a
        // usable web address exists and yarn.client.api.enabled is false. The client API is used
        // when that flag is true. Otherwise neither is used, and every call reports the
        // application alive.
        if (!loaded) {
            Configuration conf = new Configuration();
            conf.addResource("yarn-site.xml");
            boolean ha = conf.getBoolean("yarn.resourcemanager.ha.enabled", false);
            String rmIds = conf.get("yarn.resourcemanager.ha.rm-ids");
            yarnHA = ha;
            yarnRmList = new ArrayList<>();
            if (yarnHA && rmIds != null) {
                String[] rmIdArr = rmIds.split(",");
                for (String rmId : rmIdArr) {
                    String address = conf.get("yarn.resourcemanager.webapp.address." + rmId);
                    if (address != null && !address.startsWith("0.0.0.0")) {
                        yarnRmList.add(address);
                    }
                }
            } else {
                String address = conf.get("yarn.resourcemanager.webapp.address");
                if (address != null && !address.startsWith("0.0.0.0")) {
                    yarnRmList.add(address);
                }
            }

            useClientApi = conf.getBoolean("yarn.client.api.enabled", false);

            if (yarnRmList.size() > 0 && !useClientApi) { // Use REST API
                restAppsAddress = restAppsAddress.replace("<address>", yarnRmList.get(0));
            } else { // Use Client API
                restAppsAddress = null;
            }

            loaded = true;
        }

        try {
            TempoMineYarnAppIdController control = new TempoMineYarnAppIdController(exeId);
            String yarnAppId = null;
            // The controller's stored id is tried first; if reading it throws, the id comes from
            // the "mineDaoImpl" bean's queryAppInfo method, looked up by reflection.
            try {
                yarnAppId = control.extractYarnAppid();
            } catch (Exception e) {
                // 读取失败时，尝试从数据库中取得 yarn app id
                Object mineDao = MupBeanUtils.getBean("mineDaoImpl");
                Class<?> daoClass = mineDao.getClass();
                Method query = daoClass.getDeclaredMethod("queryAppInfo", String.class);
                AppInfo appInfo = (AppInfo) query.invoke(mineDao, exeId);
                if (appInfo != null) {
                    yarnAppId = appInfo.getAppId();
                }
            }

            // When the value splits on the controller's separator into more than two parts, the
            // third part is taken as the application id.
            if (StringUtils.isNotBlank(yarnAppId)) {
                String[] yarnIds = yarnAppId.split(control.spilterSign());
                if (yarnIds.length > 2) {
                    yarnAppId = yarnIds[2];
                }
            }

            if (StringUtils.isNotBlank(yarnAppId) && restAppsAddress != null) { // Use REST API
                String url = restAppsAddress.replace("<appId>", yarnAppId);
                String response = HttpClientUtils.httpGet(url);
                LOGGER.info("Try to get [" + exeId + ", " + yarnAppId + "] state : " + response);
                JSONObject ro = JSONObject.fromObject(response);
                String state = null;
                if (ro.containsKey("state")) {
                    state = ro.getString("state");
                }
                // A response with no state key counts like a terminal state. Four FINISHED answers
                // store counts 1 to 4 and fall through to the final return true; the fifth reaches
                // 5 and returns false.
                if (state == null || "FINISHED".equals(state) || "KILLED".equals(state) || "FAILED".equals(state)) {
                    int count = 1;
                    if (checkPool.containsKey(exeId)) {
                        count = checkPool.get(exeId);
                        count++;
                    }

                    checkPool.put(exeId, count);
                    if (count >= FAILED_TRY_TIMES) {
                        removeCheckApp(exeId);
                        return false;
                    }
                } else {
                    // A live state resets the count, so only consecutive non-live answers add up.
                    checkPool.remove(exeId);

                    return true;
                }
            } else if (StringUtils.isNotBlank(yarnAppId) && useClientApi) { // Use Client API
                ApplicationId appId = ConverterUtils.toApplicationId(yarnAppId);
                // Any value other than -1 means a live state.
                int state = verifyApplicationState(appId);
                if (state != -1) {
                    checkPool.remove(exeId);
                    return true;
                }

                int count = 1;
                if (checkPool.containsKey(exeId)) {
                    count = checkPool.get(exeId);
                    count++;
                }

                checkPool.put(exeId, count);
                if (count < FAILED_TRY_TIMES) {
                    return true;
                }

                removeCheckApp(exeId);
                return false;
            }
        } catch (Exception e) {
            // Any failure, including HTTP, JSON or reflection errors, is treated as still alive
            // and leaves the count unchanged.
            LOGGER.error("Get Applcation Id Error:> " + e.getMessage());
            return true;
        }

        // Also reached when no application id was found, or when neither REST nor the client API
        // is in use.
        return true;
    }

    public static void removeCheckApp(String exeid) {
        LOGGER.info("try to remove alive check: " + exeid);
        checkPool.remove(exeid);
    }

    public static String getRestAppsAddress() {
        return restAppsAddress;
    }

    /**
     * A value set after the first isAppAlive call is used as is, so it must already hold the
     * resource manager address; only <appId> is still replaced.
     */
    public static void setRestAppsAddress(String restAppsAddress) {
        TempoYarnClient.restAppsAddress = restAppsAddress;
    }
}
