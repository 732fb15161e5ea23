/*
 * Runs a published flow as a Spark job on YARN, stops that job, and reports whether the service is
 * live. start reads the local flow.xml, points each readmodel operator at HDFS, stamps a fresh
 * exeId and the service name and port onto the root, then uploads the models and the rewritten XML
 * to HDFS. constructSparkJobCmd turns that into a spark-submit argument list, and startClient runs
 * it on a thread that unregisters the service once the process exits. A HeartBody registered with
 * ServiceManager links the service id to the exeId, which stop later uses to find and kill the
 * YARN application. The static defaultFS is shared state that checkFS must fill before any HDFS
 * path is built.
 */
package com.valdarex.tempo.mine.server.sync.manager;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.model.HeartBody;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * ServiceManager for services submitted to YARN; the protected constructor limits creation to
 * same-package code and subclasses.
 */
public class YarnServiceMamager extends ServiceManager {
    private static Logger LOG = Logger.getLogger(YarnServiceMamager.class);
    /**
     * HDFS default file system URI, put in front of every HDFS path that start builds; static, so
     * it is fetched once and shared by all instances.
     */
    private static String defaultFS = null;
    /**
     * Read once when the class loads; used for the spark-submit location and as the constructor
     * argument of the resource zipper in constructSparkJobCmd.
     */
    private static String sparkHome = MinePathConstantsUtils.getSpark_home();


    protected YarnServiceMamager() {
    }


    @Override
    public void start(String id, String name, String host, String port, String key, Map<String, Object> params) {
        // Local layout of a published service: <publishDir>/<id> holding flow.xml plus etc, models
        // and logs subfolders.
        File flowBaseDir = new File(ServiceManager.getPublishDir(), id);
        File flowEtcDir = new File(flowBaseDir, "etc");
        File flowModelsDir = new File(flowBaseDir, "models");
        File flowLogsDir = new File(flowBaseDir, "logs");

        // Must run before modelPath and yarnFlowPath are concatenated; otherwise those paths would
        // begin with the text null.
        this.checkFS();
        //cpu：driver的CPU核数, mem：driver的内存
        String mem = (String) params.get("mem");
        String cpu = (String) params.get("cpu");
        // Defaults of 2 cores and 2 GB stay in place when the parameter is missing or not a
        // number, because parseInt throws and the catch keeps the default, e.g. cpu "4" gives 4
        // while cpu null gives 2.
        int cpuValue = 2;
        int memValue = 2;

        try {
            cpuValue = Integer.parseInt(cpu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            memValue = Integer.parseInt(mem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //model根路径（从配置文件中获取，没有配置的话，默认为/user/valdarex/tempo/mine/models）
        // hdfs默认路径/user/valdarex/tempo/mine/models/syncservicemodels/同步服务id/models/
        //流程xml文件存储根路径（从配置文件中获取，没有配置的话，默认为/user/valdarex/tempo/mine/flowXMLFiles）
        String rootPath = Configuration.getConfigValue("tempo_mine_hdfs_model_path");
        if (rootPath == null) {
            rootPath = "/user/valdarex/tempo/mine/models";
        }
        String modelPath = defaultFS + rootPath;
        String syncServiceModelPath = modelPath + "/syncservicemodels/" + id + "/models/";


        String xmlPath = Configuration.getConfigValue("tempo_mine_yarn_hdfs_flow_xml_path");
        if (xmlPath == null) {
            xmlPath = "/user/valdarex/tempo/mine/flowXMLFiles";
        }
        String yarnFlowPath = defaultFS + xmlPath;


        //传给etcGenerator的参数
        Map<String, String> param = new HashMap<String, String>();

        //本地存储流程的xml文件
        File flowXml = new File(flowBaseDir, "flow.xml");

        //获取流程的xml文件内容
        String xml = ScriptCommUtil.read(flowXml.getAbsolutePath());
        String mainClass = "com.valdarex.tempo.mine.server.sync.netty.NettyThriftHttpd";
        String exeId = IDGenerator.getUUID();
        try {
            Document doc = DocumentHelper.parseText(xml);
            Element root = doc.getRootElement();

            //hdfs存储流程模型地址
            if (!HdfsUtil.pathIsExist(syncServiceModelPath)) {
                HdfsUtil.uploadFileOrDirToHdfs(flowModelsDir.getAbsolutePath(), syncServiceModelPath, true, null);
            }

            // Each readmodel operator's modelSaveRootPath parameter is rewritten to the HDFS model
            // folder plus the operator's eid, so the job on YARN reads models from HDFS. An
            // operator without that parameter makes get(0) throw, and the catch at 170 then ends
            // start with nothing registered.
            List<Element> readmodels = root.selectNodes("./operator[@nodeType='readmodel']");
            for (Element ele : readmodels) {
                List<Element> parameters = ele.selectNodes("./parameter[@key='modelSaveRootPath']");
                Element rootPathEle = parameters.get(0);
                String nodeId = ele.attributeValue("eid");
                //将hdfs存储模型路径动态追加到xml文件中
                Attribute valueAttr = rootPathEle.attribute("value");
                valueAttr.setValue(syncServiceModelPath + nodeId);
            }

            // The root must already carry an exeId attribute. The new UUID is written here, passed
            // to the child JVM as a system property, and stored in the HeartBody, so stop can map
            // the service back to its YARN application.
            Attribute attr = root.attribute("exeId");
            attr.setValue(exeId);
            root.addAttribute("syncName", name);
            root.addAttribute("localPort", port);
            String projectName = root.attributeValue("projectName");
            String analyseName = root.attributeValue("analyseName");
            String syncName = root.attributeValue("syncName");
            String userCode = root.attributeValue("userCode");
            String userName = root.attributeValue("userName");
            if (syncName == null) {
                syncName = name;
            }
            // Exactly one readkafka operator switches the main class to the Kafka stream server;
            // zero or several keep the Netty HTTP server.
            List<Element> readkafkas = root.selectNodes("./operator[@nodeType='readkafka']");
            boolean isKafkaStream = false;
            if (readkafkas.size() == 1) {
                mainClass = "com.valdarex.tempo.mine.server.stream.KafkaStreamServer";
                isKafkaStream = true;
            }
            // The rewritten XML is saved as <id>-flow.yarn.xml, replacing any older copy, and then
            // uploaded under the same name to the HDFS flow folder; that HDFS path becomes the
            // job's argument.
            File tmpFlow = new File(flowBaseDir, id + "-flow.yarn.xml");
            xml = doc.asXML();

            if (tmpFlow.exists()) {
                tmpFlow.delete();
            }
            ScriptCommUtil.save(xml, tmpFlow);
            //hdfs存储流程xml文件
            String hdfsXMLPath = yarnFlowPath + "/" + tmpFlow.getName();
            HdfsUtil.uploadFileOrDirToHdfs(tmpFlow.getAbsolutePath(), hdfsXMLPath, true, null);

            // Runs before the command is built, because constructSparkJobCmd ships every file in
            // flowEtcDir through --files.
            etcGenerator(flowBaseDir, param);
            String jobName = new StringBuffer("同步服务-").append(projectName).append("-").append(analyseName).append("-").append(name).toString();
            // "yarn-cluster" becomes --master yarn --deploy-mode cluster; executors get 1 core and
            // 1g with a single executor, while the driver gets cpuValue cores and memValue GB.
            List<String> cmds = constructSparkJobCmd(xml
                    , hdfsXMLPath
                    , "yarn-cluster", 1
                    , 1, cpuValue, memValue, 1, jobName, flowEtcDir.getAbsolutePath(), key, mainClass);
            Thread td = null;
            // The Netty flow passes its port, so startClient attaches the agent and
            // -Dtempo.sync.port; the Kafka flow passes null, so no agent is added.
            if (!isKafkaStream) {
                td = startClient(id, name, cmds, flowBaseDir, flowLogsDir, exeId, port);
            } else {
                td = startClient(id, name, cmds, flowBaseDir, flowLogsDir, exeId, null);
            }
            td.start();
            HeartBody body = new HeartBody();
            body.setId(id);
            body.setName(syncName);
            body.setProjectName(projectName);
            body.setAnalyseName(analyseName);
            body.setExeId(exeId);
            body.setThread(td);
            body.setUserCode(userCode);
            body.setUserName(userName);
            body.setKey(key);
            body.setType(SyncType.SYNC_ON_YARN);
            // Registered under the service id; stop fetches this body through
            // ServiceManager.monitor to learn the exeId and appId.
            ServiceManager.register(id, body);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void stop(String id, String host, String port) {
        // A kill failure is held here so that stopClient at 206 still runs before the exception is
        // rethrown.
        RuntimeException killFailure = null;
        HeartBody body = ServiceManager.monitor(id);
        if (body != null) {
            String appId = body.getAppId();
            String exeId = body.getExeId();

            TempoMineYarnAppIdController control = new TempoMineYarnAppIdController(exeId);
            try {
                String yarnAppId = control.extractYarnAppid();
                // Only the exact value "true" of this environment variable selects the
                // command-line kill; anything else uses the client-based paths.
                String killByCmd = System.getenv().get("TEMPO_MINE_YARN_JOB_KILL_BY_CMD");
                // Loaded by name and called through static methods with a null receiver; a missing
                // class or method lands in the catch and becomes the IllegalStateException.
                Class yarnClient = Class.forName("com.valdarex.tempo.mine.jobproxy.TempoYarnClient");
                if (killByCmd != null && killByCmd.equals("true")) {
                    Method killMethod = yarnClient.getDeclaredMethod("killByCmd",String.class,String.class,TempoMineYarnAppIdController.class,String.class,String.class,String.class);
                    killMethod.invoke(null,yarnAppId,exeId,control,"yarn-cluster",null,null);
                } else {
                    // When the body has an appId that the extracted id does not contain, that
                    // appId is stopped directly, e.g. appId application_1_0002 with extracted
                    // application_1_0001; otherwise the extracted id is killed.
                    if (appId != null && !yarnAppId.contains(appId)) {
                        Method killMethod = yarnClient.getDeclaredMethod("stopYarnApp",String.class);
                        killMethod.invoke(null,appId);
                    } else {
                        Method killMethod = yarnClient.getDeclaredMethod("killByYarnClient",String.class,TempoMineYarnAppIdController.class);
                        killMethod.invoke(null,yarnAppId,control);
                    }
                }
            } catch (Exception e) {
                LOG.error("Failed to kill yarn application of service " + id, e);
                killFailure = new IllegalStateException("Failed to kill yarn application of service " + id, e);
            }
        }
        // Runs whether or not a HeartBody was found and whether or not the kill succeeded.
        ServiceManager.stopClient(id);
        if (killFailure != null) {
            throw killFailure;
        }
    }


    @Override
    public boolean test(String id, String host, String port) {
        // test and isListen answer with the same ServiceManager liveness check.
        return ServiceManager.isLive(id, host, port);
    }

    @Override
    public boolean isListen(String id, String host, String port) {
        return ServiceManager.isLive(id, host, port);
    }


    /**
     * Fetches the HDFS default URI only while it is still null; later calls reuse the cached
     * value.
     */
    public void checkFS() {
        if (defaultFS == null)
            defaultFS = HdfsUtil.getFsdefaultFS();
    }

    public static boolean isWindows() {
        return OsUtils.isWindows();
    }

    private static String getSparkHome() {
        return processFirstSlash(sparkHome);
    }

    private static String processFirstSlash(String path) {
        return OsUtils.processFirstSlash(path);
    }


    /**
     * 启动客户端 Yarn
     *
     * @param id          服务ID
     * @param name        服务名称
     * @param cmds        执行命令
     * @param baseDir     执行流程xml路径
     * @param flowLogsDir 日志目录
     * @param exeId       任务运行时ID，给停止服务提供线索
     * @param procPort    服务http接口端口
     */
    protected Thread startClient(String id, String name, List<String> cmds, File baseDir, File flowLogsDir, String exeId, String procPort) {
        // The thread is returned unstarted; the caller starts it after the command is ready.
        Thread threadA = new Thread("同步服务:" + name) {
            @Override
            public void run() {
                try {
                    ProcessBuilder pb = newProcess(cmds, baseDir, flowLogsDir);
                    Map<String, String> env = pb.environment();
                    // The child environment gets the Hadoop command variables plus SPARK_LOCAL_IP,
                    // taken from this process's environment or else from the local address found
                    // by NetWorkUtils.
                    MinePathConstantsUtils.setHadoopCmdEnv(env); //设置Hadoop命令所需的环境变量
                    String sparkLocalIp = System.getenv("SPARK_LOCAL_IP");
                    if (sparkLocalIp == null) {
                        sparkLocalIp = NetWorkUtils.findLocalInetAddress().getHostAddress();
                    }
                    env.put("SPARK_LOCAL_IP", sparkLocalIp);
                    // E.g. "-D<exeid property>=<uuid> -Dfile.encoding=utf-8"; any
                    // SPARK_SUBMIT_OPTS already in the child environment is kept in front of it.
                    String opts = new StringBuilder().append("-D").append(TempoMineYarnAppIdController.exeidPropertyName()).append("=").append(exeId).append(" -Dfile.encoding=utf-8").toString();
                    if (env.get("SPARK_SUBMIT_OPTS") != null) {
                        opts = env.get("SPARK_SUBMIT_OPTS") + " " + opts;
                    }

                    // 增加jvm agent
                    String agent = findAgentPath();
                    // The agent is added only when exactly one agent jar is found and a port was
                    // given; the Kafka flow always takes the else branch and logs the error line.
                    if (agent != null && procPort != null) {
                        LOG.info("Find agent jar at " + agent);
                        // Each backslash is doubled before the path goes into SPARK_SUBMIT_OPTS,
                        // e.g. C:\a\b.jar becomes C:\\a\\b.jar.
                        agent = agent.replace("\\", "\\\\");
                        opts = opts + " -javaagent:" + agent;
                        opts = opts + " -Dtempo.sync.port=" + procPort;
                    } else {
                        LOG.error("Not find agent jar for `SPARK_SUBMIT_OPTS`");
                    }
                    // end agent
                    env.put("SPARK_SUBMIT_OPTS", opts);

                    Process p = pb.start();
                    // Blocks this thread until spark-submit exits; the service is unregistered
                    // only after a normal exit, so an IOException or interrupt leaves it
                    // registered.
                    p.waitFor();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                    ServiceManager.unRegister(id);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        return threadA;
    }

    /**
     * Exactly one file in <spark home>/tempo/jars must start with the agent prefix; none, several,
     * or a missing folder (list returns null) all give null.
     */
    protected static String findAgentPath() {
        String sparkHome = MinePathConstantsUtils.getSpark_home();
        File tempoJars = new File(sparkHome, "tempo/jars");
        String[] names = tempoJars.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("com.valdarex.tempo.mine.agent-");
            }
        });
        if (names != null && names.length == 1) {
            File agentFile = new File(tempoJars, names[0]);
            return agentFile.getAbsolutePath();
        } else {
            return null;
        }
    }


    /**
     * 生成可执行的spark任务命令
     *
     * @param xml                    流程xml字符串
     * @param processMetaXMLHdfsPath 流程xml文件路径
     * @param master                 地址
     * @param totalExecutorCores     cpu核数
     * @param executorMemory         分配内存
     * @param driverCores            DriverCore
     * @param driverMemory           DriverMemory
     * @param exeProcessNum          进程数
     * @param jobName                作业名称
     * @param configFiles            配置文件目录
     * @param key                    服务key
     * @param mainClass              主类
     */

    protected static List<String> constructSparkJobCmd(String xml, String processMetaXMLHdfsPath, String master
            , int totalExecutorCores
            , int executorMemory, int driverCores, int driverMemory, int exeProcessNum
            , String jobName, String configFiles, String key, String mainClass) throws MineException, IOException {


        // On Windows the .cmd launcher is used instead.
        String submitcmd = "spark-submit";
        if (isWindows())
            submitcmd = "spark-submit.cmd";

        String command = getSparkHome() + "/bin/" + submitcmd;
        // 启动模式
        String[] deployMaster = master.split("-");
        String sparkmaster = "--master";
        String sparkmasterV1 = deployMaster[0];

        String sparkmasterV2 = "--deploy-mode";
        String sparkmasterV3 = deployMaster[1];
        //作业名称
        String sparkJobName = "--name";
        String sparkJobNameV = jobName;
        // executor的cpu核数
        String totalExecutorCoresCMD = "--executor-cores";

        String totalExecutorCoresCMDV = totalExecutorCores + "";
        //内存
        String executorMemoryCMD = "--executor-memory";
        String executorMemoryCMDV = executorMemory + "g";

        String driverMemoryCMD = "--driver-memory";
        String driverMemoryCMDV = driverMemory + "g";

        String driverCoresCMD = "--driver-cores";
        String driverCoresCMDV = driverCores + "";
        //进程数
        String numExecutors = "--num-executors";
        String numExecutorsV = exeProcessNum + "";

        String excutorClass = "--class";
        String excutorClassV = mainClass;

        //spark-internal作为主资源占位
        String excutorClassV1 = "spark-internal";
        //hdfs中读取的流程xml文件路径
        String metaParam = processMetaXMLHdfsPath;


        List<String> cmd = new ArrayList<String>();
        cmd.add(sparkmaster);
        cmd.add(sparkmasterV1);
        cmd.add(sparkmasterV2);
        cmd.add(sparkmasterV3);
        // Uses the configured queue, or "mine-queue" when none is set; a configured blank value
        // leaves out --queue entirely.
        String jobQueueName = Configuration.getConfigValue("tempo_mine_job_queue_name") == null ? "mine-queue" : Configuration.getConfigValue("tempo_mine_job_queue_name");
        if (StringUtils.isNotBlank(jobQueueName)) {
            cmd.add("--queue");
            cmd.add(jobQueueName);
        }
        cmd.add(sparkJobName);
        cmd.add(sparkJobNameV);

        cmd.add("--files");

        List<String> mapedFiles = new ArrayList<String>();
        // The zipper is built from sparkHome and returns a comma-separated file list;
        // log4j.properties entries are dropped and the etc files are added, all joined back into
        // one --files value.
        String sparkConfigFiles = (String) invoke(
                "com.valdarex.tempo.mine.jobproxy.YarnResourcesZiper"
                , new String[]{sparkHome}, "getResourcesFiles");

        String[] res = sparkConfigFiles.split(",");
        for (String f : res) {
            if (f.endsWith("log4j.properties")) continue;
            mapedFiles.add(f);
        }

        File configs = new File(configFiles);
        // Every entry in the config folder is shipped; listFiles returns null when the path is not
        // a folder.
        File[] files = configs.listFiles();
        for (File f : files) {
            mapedFiles.add(f.getAbsolutePath());
        }
        String seqFiles = StringUtils.join(mapedFiles, ",");
        cmd.add(seqFiles);
        // Extra jars are derived from the flow XML, and --jars is added only when that list is
        // non-empty.
        List<?> jars = (List<?>) invoke(
                "com.valdarex.tempo.mine.jobproxy.utils.ExtraJarsUtil"
                , "genJars", new String[]{xml});
        if (jars != null && jars.size() > 0) {
            cmd.add("--jars");
            cmd.add(StringUtils.join(jars, ","));
        }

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

        cmd.add(excutorClass);
        cmd.add(excutorClassV);

        // After the placeholder primary resource come the application arguments: the HDFS flow XML
        // path, then the service key.
        cmd.add(excutorClassV1);
        cmd.add(metaParam);
        cmd.add(key);

        // Used only for logging, without the trailing key. The returned list keeps each argument
        // separate, so spaces in jobName stay intact.
        String cmdParamsStr = StringUtils.join(cmd.subList(0, cmd.size() - 1), " ");
        List<String> cmdReturn = new ArrayList<String>();
        LOG.info(new StringBuffer("TEMPO-MINE spark command: ")
                .append(command == null ? "" : command).toString());
        LOG.info(new StringBuffer("TEMPO-MINE cmdParamsStr: ")
                .append(cmdParamsStr == null ? "" : cmdParamsStr).toString());
        // The launcher path goes first and each argument stays a separate element, so the list can
        // be handed as is to a process builder.
        cmdReturn.add(command);
        cmdReturn.addAll(cmd);
        return cmdReturn;
    }


    /**
     * 通过单个String参数的构造器创建实例，并调用其无参方法
     */
    public static Object invoke(String className, Object[] constructArgs, String methodName) {
        // Loads the class with this class's loader, creates it through a public one-String
        // constructor, and calls a no-argument method that must be declared on that class itself,
        // since getDeclaredMethod skips inherited ones. Any reflection failure is printed and null
        // is returned, so callers receive null instead of an exception.
        ClassLoader loader = YarnServiceMamager.class.getClassLoader();
        try {
            Class<?> clazz = loader.loadClass(className);
            Constructor<?> constructor = clazz.getConstructor(new Class[]{String.class});
            Object instance = constructor.newInstance(constructArgs);

            Method methd = clazz.getDeclaredMethod(methodName);
            Object value = methd.invoke(instance);
            return value;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过无参构造器创建实例，并调用其带一个String参数的方法
     */
    public static Object invoke(String className, String methodName, Object[] args) {
        // Variant called with the method name second: creates the instance through the no-argument
        // constructor and calls a declared method taking one String, passing args as its
        // arguments. Failures are printed and null is returned, as in the other overload.
        ClassLoader loader = YarnServiceMamager.class.getClassLoader();
        try {
            Class<?> clazz = loader.loadClass(className);
            Object instance = clazz.newInstance();
            Method methd = clazz.getDeclaredMethod(methodName, new Class[]{String.class});
            Object value = methd.invoke(instance, args);
            return value;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }


}
