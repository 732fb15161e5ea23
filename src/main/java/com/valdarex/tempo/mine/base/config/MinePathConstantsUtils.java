/*
 * Works out, once at class load, where Spark, Hadoop, Hive and Java live and which settings to use
 * to launch jobs. It also records the jar directory holding this class, the run-as user,
 * spark.yarn.jars and the local IP. Each home is taken from configuration first, then an
 * environment variable, then a plugins folder beside the web app root found from this class's jar
 * location. The static block must run in order: spark_home has to be set before
 * spark-defaults.conf is read, and classpath_lib_paths must be filled before the classes directory
 * is derived from its first entry. Later calls read these static fields to fill process
 * environments, Kerberos paths and job directories, and the setters can overwrite them at runtime.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.base.utils.OsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MinePathConstantsUtils {
    private static final Logger LOGGER = Logger.getLogger(MinePathConstantsUtils.class);
    /**
     * spark主目录路径
     */
    private static String spark_home = null;
    /**
     * hadoop主目录路径
     */
    private static String hadoop_home = null;
    /**
     * tempo主目录路径
     */
    private static String tempo_home = null;
    /**
     * hive主目录路径
     */
    private static String hive_home = null;
    /**
     * mine的类包路径
     */
    private static String classpath_lib_home = null;
    /**
     * 存放spark计算需要的类库地址
     */
    private static List<String> classpath_lib_paths = new ArrayList<>();
    /**
     * mine的类资源路径
     */
    private static String classpath_classes_home = null;
    /**
     * 运行spark的用户名
     */
    private static String hadoop_user_name = null;
    /**
     * spark.yarn.jar
     */
    private static String spark_yarn_jars = null;
    /**
     * 执行方式
     */
    private static String execute_way = null;

    /**
     * java主目录路径
     */
    private static String java_home = null;

    /**
     * 静态块, 类加载时根据配置初始化各路径
     */
    static {
        String rootPath;
        // Runs first because it fills classpath_lib_paths and returns the web app root that the
        // three home lookups below fall back on.
        rootPath = findClassLibPath();

        findSparkHome(rootPath);

        findHadoopHome(rootPath);

        findHiveHome(rootPath);

        // Besides setting the field, this writes HADOOP_USER_NAME into the JVM system properties.
        getHadoopUserName();

        findJavaHome();

        // If the file is missing, unreadable or lacks the key, the fixed HDFS path given here is
        // used.
        spark_yarn_jars = getSparkDefaultsConfItem("spark.yarn.jars", "/user/valdarex/tempo3/mine/jars/");

        // 设置MineClassesHome(lib目录同级的classes目录)
        classpath_classes_home = getClasspath_lib_paths().get(0) + File.separator + ".." + File.separator + "classes" + File.separator;

        /* 执行方式 */
        execute_way = Configuration.getConfigValue("tempo_mine_server_master_type");
        /*获取配置文件ip指定本机ip*/
        if (Configuration.getConfigValue("tempo_mine_local_ip") != null) {
            // The configured IP is trimmed before use, so surrounding spaces in the config do not
            // reach NetWorkUtils.
            String localIp = Configuration.getConfigValue("tempo_mine_local_ip").trim();
            LOGGER.info("Tempo-mine-localIp:" + localIp);
            NetWorkUtils.setLocalIp(localIp);
        } else if (execute_way != null && execute_way.equals("merit-process")) {//内嵌无ip,用环回地址替换
            // Only the "merit-process" mode without a configured IP falls back to loopback; other
            // modes leave the local IP untouched.
            NetWorkUtils.setLocalIp("127.0.0.1");
        }
        // 设置tempoHome
        findTempoHome(rootPath);
        //tempo_mine_deploy_sync_mode默认使用SYNC_ON_LOCAL
        if (Configuration.getConfigValue("tempo_mine_deploy_sync_mode") == null) {
            // The default goes into the properties object from LoadProperties.getProp() and is
            // added only when the key has no configured value.
            LoadProperties.getProp().put("tempo_mine_deploy_sync_mode", "SYNC_ON_LOCAL");
        }
    }

    /**
     * 获取spark.yarn.jars参数
     *
     * @param reload 是否重新载入spark.yarn.jars
     * @return spark.yarn.jars
     */
    public static String getSparkYarnJars(boolean reload) {
        // With reload true the file is read again on every call; with false the value cached at
        // class load, or by setSpark_yarn_jars, is returned.
        if (reload)
            spark_yarn_jars = getSparkDefaultsConfItem("spark.yarn.jars", "/user/valdarex/tempo3/mine/jars/");
        return spark_yarn_jars;
    }

    private static String findClassLibPath() {
        String rootPath;
        // The code source location of this class, e.g. "/app/WEB-INF/lib/mine.jar", gives lib home
        // "/app/WEB-INF/lib" and root "/app/" (everything before the first "WEB-INF"; the whole
        // path if there is none).
        String classPath = MinePathConstantsUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();

        classPath = OsUtils.processFirstSlash(classPath);
        classpath_lib_home = classPath.substring(0, classPath.lastIndexOf("/"));
        LOGGER.info("Tempo-mine-classPathLibHome:" + classpath_lib_home);

        // 设置rootPath
        rootPath = classPath.split("WEB-INF")[0];

        String loggerClassPath = Logger.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        loggerClassPath = OsUtils.processFirstSlash(loggerClassPath);
        String loggJarPath = loggerClassPath.substring(0, loggerClassPath.lastIndexOf("/"));
        LOGGER.info("loggJarPath is:" + loggJarPath);
        // The list's first entry is always this class's directory; the static block builds
        // classpath_classes_home from index 0.
        classpath_lib_paths.add(classpath_lib_home);

        if (!loggJarPath.equals(classpath_lib_home)) {
            String loggerClassPathEn = loggerClassPath.substring(0, loggerClassPath.lastIndexOf("/"));
            classpath_lib_home += File.separator + "*" + File.pathSeparator + loggerClassPathEn;
            classpath_lib_paths.add(loggerClassPathEn);
        }
        return rootPath;
    }

    private static void findTempoHome(String rootPath) {
        // The value comes from PluginsEnvUtils.getTempoHome(); rootPath does not affect it.
        tempo_home = PluginsEnvUtils.getTempoHome();
    }

    /**
     * 设置hive路径
     *
     * @param rootPath classes项目路径
     */
    private static void findHiveHome(String rootPath) {
        // A blank config value counts as unset, then TEMPO_HIVE_HOME is tried; the fallback for
        // root "/app/" is "/app/../plugins/hive", a sibling of the web app folder.
        if (isConfigParamOk("tempo_mine_hive_home")) {
            hive_home = Configuration.getConfigValue("tempo_mine_hive_home");
        } else {
            if (System.getenv("TEMPO_HIVE_HOME") == null) {
                hive_home = rootPath + "../plugins/hive";
            } else {
                hive_home = System.getenv("TEMPO_HIVE_HOME");
            }
        }
    }

    /**
     * 设置hadoop路径
     *
     * @param rootPath classes项目路径
     */
    private static void findHadoopHome(String rootPath) {
        // Same order as for Hive: config tempo_mine_hadoop_home, then HADOOP_HOME, then rootPath +
        // "../plugins/hadoop".
        if (isConfigParamOk("tempo_mine_hadoop_home")) {
            hadoop_home = Configuration.getConfigValue("tempo_mine_hadoop_home");
        } else {
            if (System.getenv("HADOOP_HOME") == null) {
                hadoop_home = rootPath + "../plugins/hadoop";
            } else {
                hadoop_home = System.getenv("HADOOP_HOME");
            }
        }
    }

    /**
     * 配置文件配置项是否OK
     *
     * @param paramName 配置项名
     * @return 是否可用
     */
    private static boolean isConfigParamOk(String paramName) {
        // Whitespace-only values fail the check, e.g. "  " gives false, so the caller moves on to
        // the environment variable.
        return Configuration.getConfigValue(paramName) != null && !Configuration.getConfigValue(paramName).trim().equals("");
    }

    /**
     * 设置spark路径
     *
     * @param rootPath classes项目路径
     */
    private static void findSparkHome(String rootPath) {
        // Same order: config tempo_mine_spark_home, then SPARK_HOME, then rootPath +
        // "../plugins/spark".
        if (isConfigParamOk("tempo_mine_spark_home")) {
            spark_home = Configuration.getConfigValue("tempo_mine_spark_home");
        } else {
            if (System.getenv("SPARK_HOME") == null) {
                spark_home = rootPath + "../plugins/spark";
            } else {
                spark_home = System.getenv("SPARK_HOME");
            }
        }
    }

    /**
     * Reads the same field as getTempo_home, but without taking the class lock.
     */
    public static String getTempoHome() {
        return tempo_home;
    }

    /**
     * 配置文件指定javaHome,没有到环境变量取
     *
     * @return javaHome
     */
    private static String findJavaHome() {
        java_home = Configuration.getConfigValue("tempo_mine_yarn_java_home");
        // The literal text "null" and blank values count as unset; if JAVA_HOME is also absent,
        // java_home stays null.
        if (java_home == null || java_home.equals("null") || java_home.trim().equals("")) {
            java_home = System.getenv().get("JAVA_HOME");
        }

        LOGGER.info("Tempo-mine-javaHome:" + java_home);
        return java_home;
    }

    /**
     * 解析spark-defaults.conf
     *
     * @return spark-defaults.conf中解析出的properties
     */
    public static Properties parseSparkDefaults() {
        Properties pps = new Properties();
        // A missing or unreadable file is only logged, so callers get an empty, or partly loaded,
        // Properties instead of an exception.
        String defautConf = spark_home + File.separator + "conf" + File.separator + "spark-defaults.conf";
        try (InputStream in = new FileInputStream(defautConf);) {
            if (in != null) {
                pps.load(in);
                in.close();
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        return pps;
    }

    /**
     * 获取spark-defaults.conf中指定给项
     *
     * @param key          指定key
     * @param defalutValue 默认值
     * @return spark-defaults.conf中的值
     */
    public static String getSparkDefaultsConfItem(String key, String defalutValue) {
        // The file is opened again on every call. A missing file, a missing key or a read error
        // all yield defalutValue; a found value is returned as Properties parsed it.
        Properties pps = new Properties();
        String defautConf = spark_home + File.separator + "conf" + File.separator + "spark-defaults.conf";
        try (InputStream in = new FileInputStream(defautConf)) {
            if (in == null) {
                return defalutValue;
            }
            pps.load(in);
            String value = pps.getProperty(key);
            if (value == null) {
                in.close();
                return defalutValue;
            }
            in.close();
            LOGGER.info("Tempo-mine-" + key + "in " + defautConf + " geted:\"" + value + "\"");
            return value;
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
            return defalutValue;
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            return defalutValue;
        }
    }

    /**
     * 获取本地用来存放spark计算日志日志的路径
     *
     * @param dirName 文件夹名称
     * @return 路径
     * @throws LogsPathIsFileException 文件
     */
    public static String getLocalSparkJobsDir(String dirName) throws LogsPathIsFileException {
        // For dirName "jobs" this is spark_home/jobs. An absent directory is created with its
        // parents, and an existing plain file of that name raises LogsPathIsFileException.
        String logsPath = spark_home + File.separator + dirName;
        File f = new File(logsPath);

        if (!f.exists()) {
            f.mkdirs();
        } else if (!f.isDirectory()) {
            throw new LogsPathIsFileException("\"" + logsPath + "\"" + "is File but a dir needed!");
        }

        return logsPath;
    }

    /**
     * 获取hadoop本地路径
     *
     * @param dirName 文件夹名称
     * @return 路径
     */
    public static String getLocalHadoopDir(String dirName) throws Exception {
        // Unlike the Spark variant, nothing is created; if the directory is absent or a file,
        // NoHadoopException is thrown, and its message names hadoop_home rather than the full
        // path.
        String path = hadoop_home + File.separator + dirName;
        File f = new File(path);

        if (!f.exists() || !f.isDirectory()) {
            throw new NoHadoopException("There is no hadoop in path:" + hadoop_home);
        }
        return path;
    }

    /**
     * 设置运行spark的用户名
     */
    private static void getHadoopUserName() {
        // Precedence is: config value, then the JVM system property (not an environment variable),
        // then "valdarex". Only null falls through, so an empty configured name is kept.
        hadoop_user_name = Configuration.getConfigValue("tempo_mine_hadoop_user_name");
        if (hadoop_user_name == null) {
            hadoop_user_name = System.getProperty("HADOOP_USER_NAME");
            if (hadoop_user_name == null) {
                hadoop_user_name = "valdarex";
            }
        }

        LOGGER.info("Tempo-mine-hadoopUserName:" + hadoop_user_name);
        // Writing the name back means code in this JVM that reads the HADOOP_USER_NAME system
        // property sees the resolved value even when it came from config.
        System.getProperties().put("HADOOP_USER_NAME", hadoop_user_name);
    }

    /**
     * 获取Mine的类包classes路径
     *
     * @return classpath路径
     */
    public static String getClasspathClassesHome() {
        return classpath_classes_home;
    }

    /**
     * 获取Mine的类包lib路径
     *
     * @return classpath路径
     */
    public static String getClasspathLibHome() {
        return classpath_lib_home;
    }

    /**
     * 获取spark主目录
     *
     * @return spark主目录
     */
    public static String getSparkHome() {
        return spark_home;
    }

    /**
     * Not synchronized, and it does not refresh spark_yarn_jars; call getSparkYarnJars(true)
     * afterwards to re-read it under the new home.
     */
    public static void setSparkHome(String spark_home) {
        MinePathConstantsUtils.spark_home = spark_home;
    }

    /**
     * 获取Spark配置文件目录
     *
     * @return Spark配置文件目录
     */
    @SuppressWarnings("unused")
    public static String getSparkHomeConf() {
        // SparkDefaultsConf uses this to find spark-defaults.conf, so the value of spark_home at
        // that moment decides which file is edited.
        return spark_home + File.separator + "conf";
    }

    /**
     * 获取Spark配置文件目录
     *
     * @param reLoad 未使用
     * @return Spark配置文件目录
     */
    @SuppressWarnings("unused")
    public static String getSparkHomeConf(boolean reLoad) {
        return spark_home + File.separator + "conf";
    }

    /**
     * 获取Hadoop配置文件目录
     *
     * @return Hadoop配置文件目录
     */
    public static String getHadoopHomeConf() {
        // A set HADOOP_CONF_DIR environment variable wins even over a configured Hadoop home;
        // otherwise the layout hadoop_home/etc/hadoop is assumed.
        String hadoopConf = System.getenv("HADOOP_CONF_DIR");
        if (hadoopConf != null) {
            return hadoopConf;
        }
        return hadoop_home + File.separator + "etc" + File.separator + "hadoop";
    }

    /**
     * 获取Hadoop bin目录
     *
     * @return Hadoop bin目录
     */
    public static String getHadoopHomeBin() {
        return hadoop_home + File.separator + "bin";
    }

    /**
     * 设置hadoop命令执行env
     *
     * @param env 待设置env
     */
    public static void setHadoopCmdEnv(Map<String, String> env) {
        // Copies the current fields into the map, setting HADOOP_YARN_HOME to the same path as
        // HADOOP_HOME. For a ProcessBuilder environment map, the null values are rejected, so
        // java_home must be non-null then.
        String hadoopHome = hadoop_home;
        String javaHome = java_home;
        String hadoopUserName = hadoop_user_name;
        String hadoopConfDir = getHadoopHomeConf();
        // Uses SPARK_SUBMIT_OPTS from the environment unchanged if it is set, otherwise a
        // krb5.conf option under the Kerberos config directory.
        String sparkJOpts = getSparkSubmitOptsKrb5confEnv();
        LOGGER.info("hadoopHome:" + hadoopHome);
        env.put("HADOOP_HOME", hadoopHome);
        env.put("HADOOP_YARN_HOME", hadoopHome);
        LOGGER.info("javaHome:" + javaHome);
        env.put("JAVA_HOME", javaHome);
        env.put("HADOOP_USER_NAME", hadoopUserName);
        env.put("HADOOP_CONF_DIR", hadoopConfDir);
        env.put("HADOOP_CLIENT_OPTS", "-Dfile.encoding=utf-8");
        env.put("SPARK_SUBMIT_OPTS", sparkJOpts);
        LOGGER.info("Tempo-mine-HADOOP_CONF_DIR:" + hadoopConfDir);
    }

    /**
     * 数据流DataBank路径
     *
     * @return 数据流DataBank路径
     */
    public static String getFlowDatabankHdfsPath() {
        String databankFile = Configuration.getConfigValue("tempo_mine_yarn_hdfs_flow_databank_file_path");
        // A null or blank setting gives the fixed HDFS default below.
        if (databankFile != null && !databankFile.trim().equals("")) {
            return databankFile;
        } else {
            return "/user/valdarex/tempo/mine/databank";
        }
    }

    /**
     * 获取hdfs上kafka zk根路径
     *
     * @return 获取hdfs上kafka zk根路径
     */
    public static String getKafkaZkRootPath() {
        String kafkaRootPath = Configuration.getConfigValue("tempo_mine_kafka_zk_root_path");
        // A null or blank setting gives the fixed default below.
        if (kafkaRootPath != null && !kafkaRootPath.trim().equals("")) {
            return kafkaRootPath;
        } else {
            return "/user/valdarex/tempo/mine/kafka";
        }
    }

    /**
     * 设置SPARK_SUBMIT_OPTS参数
     *
     * @return spark-submit krb5配置项参数
     */
    public static String getSparkSubmitOptsKrb5confEnv() {
        String sjOpts = System.getenv("SPARK_SUBMIT_OPTS");
        if (sjOpts == null) {
            String kerbConfigPath = getKerberosConfigPath();
            if (OsUtils.isWindows()) {
                // The regex matches single backslashes, so a home of "C:\t" yields
                // "-Djava.security.krb5.conf=C:/t/bigdata/kerberos/config/krb5.conf".
                kerbConfigPath = kerbConfigPath.replaceAll("\\\\", "/");
            }
            sjOpts = "-Djava.security.krb5.conf=" + kerbConfigPath + "/krb5.conf";
            LOGGER.info("Tempo-mine-SPARK_SUBMIT_OPTS:" + sjOpts);
        }
        return sjOpts;
    }

    /**
     * kerberos文件存放在tempo的bigdata/kerberos目录
     *
     * @return KerberosFile路径(tempo_home/bigdata/kerberos)
     */
    public static String getKerberosFileRootPath() {
        // Joined with "/" instead of File.separator, so the Kerberos paths use forward slashes on
        // every OS.
        return getTempoHome() + "/bigdata" + "/kerberos";
    }

    /**
     * krb5.conf存放在config目录
     *
     * @return krb5.conf存放path(tempo_home/bigdata/kerberos/config)
     */
    public static String getKerberosConfigPath() {
        return getKerberosFileRootPath() + "/config";
    }

    /**
     * keytab存放在keytab目录
     *
     * @return keytab存放path(tempo_home/bigdata/kerberos/keytab)
     */
    public static String getKerberosKeytabFilePath() {
        return getKerberosFileRootPath() + "/keytab";
    }

    public static List<String> getClasspath_lib_paths() {
        // Returns the live list itself, so changes made by callers change what later callers see.
        return classpath_lib_paths;
    }

    /**
     * The synchronized accessors below lock on the class, but getSparkHome, setSparkHome and
     * getTempoHome reach the same fields without that lock.
     */
    public synchronized static String getSpark_home() {
        return spark_home;
    }

    public synchronized static void setSpark_home(String spark_home) {
        MinePathConstantsUtils.spark_home = spark_home;
    }

    public synchronized static String getHadoop_home() {
        return hadoop_home;
    }

    public synchronized static String getHive_home() {
        return hive_home;
    }

    public synchronized static void setHadoop_home(String hadoop_home) {
        MinePathConstantsUtils.hadoop_home = hadoop_home;
    }

    public synchronized static String getTempo_home() {
        return tempo_home;
    }

    public synchronized static void setTempo_home(String tempo_home) {
        MinePathConstantsUtils.tempo_home = tempo_home;
    }

    public synchronized static String getClasspath_lib_home() {
        return classpath_lib_home;
    }

    public synchronized static void setClasspath_lib_home(String classpath_lib_home) {
        MinePathConstantsUtils.classpath_lib_home = classpath_lib_home;
    }

    public synchronized static String getClasspath_classes_home() {
        return classpath_classes_home;
    }

    public synchronized static void setClasspath_classes_home(String classpath_classes_home) {
        MinePathConstantsUtils.classpath_classes_home = classpath_classes_home;
    }

    public synchronized static String getHadoop_user_name() {
        return hadoop_user_name;
    }

    public synchronized static void setHadoop_user_name(String hadoop_user_name) {
        MinePathConstantsUtils.hadoop_user_name = hadoop_user_name;
    }

    public synchronized static String getSpark_yarn_jars() {
        return spark_yarn_jars;
    }

    public synchronized static void setSpark_yarn_jars(String spark_yarn_jars) {
        MinePathConstantsUtils.spark_yarn_jars = spark_yarn_jars;
    }

    public synchronized static String getExecute_way() {
        // Re-reads the config whenever the field is null, e.g. after setExecute_way(null) or when
        // no value existed at class load.
        if (execute_way == null) {
            execute_way = Configuration.getConfigValue("tempo_mine_server_master_type");
        }
        return execute_way;
    }

    public synchronized static void setExecute_way(String execute_way) {
        MinePathConstantsUtils.execute_way = execute_way;
    }

    public synchronized static String getJava_home() {
        return java_home;
    }

    public synchronized static void setJava_home(String java_home) {
        MinePathConstantsUtils.java_home = java_home;
    }

    public synchronized static void setClasspath_lib_paths(List<String> classpath_lib_paths) {
        // Replaces only the list; classpath_lib_home and classpath_classes_home keep the values
        // built from the old one.
        MinePathConstantsUtils.classpath_lib_paths = classpath_lib_paths;
    }
}
