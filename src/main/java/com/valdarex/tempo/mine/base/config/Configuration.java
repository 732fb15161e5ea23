/*
 * Holds server settings in one static map, loaded when the class initialises and reloadable
 * through initPPS. The source is picked in order: a classpath file named by the console
 * parameters, else the map from LoadProperties, else the default properties file. Getters read
 * that shared map through MapUtils, which gives null for a missing key or a null map, and each
 * getter applies its own fallback or validation. A separate atomic flag records whether this node
 * is master.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.exception.MineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.MapUtils;

public class Configuration {

    public static enum EClusterControllerType {
        DEFAULT, ZOOKEEPER;
    }

    private static final org.apache.log4j.Logger LOGGER =
            org.apache.log4j.Logger.getLogger(Configuration.class);

    public static final  String      SERVER_CONFIG_PORT_DEFAULT          = "10066";
    public static final  String     SERVER_CONFIG_FILE_NAME_DEFAULT     = "platform.properties"; 
    public static final  String     SERVER_CONFIG_WAREHOUSE_DEFAULT     = "/user/sparkwarehouse";
    public static final String      SERVER_CONFIG_MASTER_NAME_KEY       = "tempo_mine_service_masters";
    public static final String      SERVER_CONFIG_MASTER_TYPE_KEY       = "tempo_mine_service_type";
    public static final String      SERVER_CONFIG_SERVICE_PORT_KEY      = "tempo_mine_service_port";
    public static final String      TEMPO_MINE_LOG_URL_KEY               = "tempo_mine_log_url";
    // 参数状态接口的调用地址
    public static final String      TEMPO_MINE_STATUS_URL_KEY            = "tempo_mine_status_url";
    // 模型接口的调用地址
    public static final String      TEMPO_MINE_MODEL_URL_KEY             = "tempo_mine_model_url";
    public static final String      TEMPO_MINE_HDFS_MODEL_PATH             = "tempo_mine_hdfs_model_path";

    // TensorFlow的参数
    public static final String      TEMPO_MINE_TENSORFLOW_MODEL_PATH             = "tempo_mine_tensorflow_model_path";
    public static final String      TEMPO_MINE_TENSORFLOW_PREDICT_PATH             = "tempo_mine_tensorflow_predict_path";
    public static final String      TEMPO_MINE_TENSORBOARD_PATH             = "tempo_mine_tensorboard_path";
    public static final String      TEMPO_MINE_TENSORFLOW_TRAINDATA_PATH     = "tempo_mine_tensorflow_traindata_path";
    public static final String      TEMPO_MINE_TENSORFLOW_CODE_PATH     = "tempo_mine_tensorflow_code_path";
    public static final String      TEMPO_MINE_TENSORFLOW_SHELL_SUBMIT_PATH     = "tempo_mine_tensorflow_shell_submit_path";
    public static final String      TEMPO_MINE_TENSORFLOW_SPARK_FILE_PATH = "tempo_mine_tensorflow_spark_file_path";
    public static final String      TEMPO_MINE_TENSORFLOW_SPARK_LOCAL_HOME_PATH = "tempo_mine_tensorflow_spark_local_home_path";
    public static final String      TEMPO_MINE_TENSORFLOW_SPARK_HDFS_HOME_PATH = "tempo_mine_tensorflow_spark_hdfs_home_path";
    public static final String      TEMPO_MINE_TENSORFLOW_QUEUE_NAME_PATH = "tempo_mine_tensorflow_queue_name";
    public static final String      TEMPO_MINE_TENSORFLOW_SHELL_SUBMIT_HDFS_PATH = "tempo_mine_tensorflow_shell_submit_hdfs_path";
    public static final String      TEMPO_MINE_TENSORFLOW_PYTHON_HDFS_PATH = "tempo_mine_tensorflow_python_hdfs_path";
    public static final String      TENSORFLOW_OVRRIDE_MODE_ATTR = "tempo_mine_tensorflow_override_mode"; 

    public static final String      TEMPO_MINE_CHECKPOINT_CACHE_PATH             = "tempo_mine_checkpoint_cache_path";

    // 用户的HDFS文件服务路径配置
    public static final String      TEMPO_MINE_HDFS_PATH             = "tempo_mine_hdfs_path";
    
    public static final String      TEMPO_MINE_HDFS_JOB_MODEL_PATH             = "tempo_mine_hdfs_job_model_path";

    // 本地节点的缓存路径
    public static final String      TEMPO_MINE_NODE_CACHE_PATH             = "tempo_mine_node_cache_path";
    // 实际流程描述的查看接口的调用地址
    public static final String      TEMPO_MINE_INSIGHT_URL_KEY           = "tempo_mine_insight_url";
    // hiveDDL接口的调用地址
    public static final String      TEMPO_MINE_HIVEDDL_URL_KEY           = "tempo_mine_hiveDDL_url";
    
    // 文本资源接口的调用地址
    public static final String      TEMPO_MINE_TEXT_RESOURCE_URL           = "tempo_mine_text_resource_url";

    /**
     * Accepted controller type values, matched exactly and case-sensitively.
     */
    public static final String      CLUSTER_CONTROLLER_TYPE_ZOOKEEPER   = "zk";
    public static final String      CLUSTER_CONTROLLER_TYPE_DEFAULT     = "df";
    public static final String      DEFAULT_ZK_GROUP                    = "com.valdarex.tempo.mine";


    /**
     * Volatile so that a map assigned in initPPS is seen by getters on other threads; stays null
     * if no source yields anything.
     */
    static volatile Map pps = null;

    static {
        initPPS();
    }
    /**
     * In the console branch a missing resource leaves pps untouched; otherwise pps is overwritten
     * by whatever LoadProperties returns, and only a null there leads to reading the default file.
     */
    public static void initPPS() {
        InputStream in = null;
        if (getConsoleParams() != null) {
            LOGGER.info("configFile:" + getConsoleParams().configFile());
            in = Configuration.class.getResourceAsStream("/" + getConsoleParams().configFile());
        } else {
        	// An exception is logged and swallowed, leaving pps as it was, so a non-null earlier
        	// map skips the file fallback.
        	try {
				pps = LoadProperties.getProp();
			} catch (Exception e) {
				LOGGER.info("服务端认证");
			}
            if (pps == null) {
                in = Configuration.class.getResourceAsStream("/" + SERVER_CONFIG_FILE_NAME_DEFAULT);
            }
        }
        // The class lock serialises concurrent reloads; the stream is closed on every path and
        // close failures are only logged.
        if (in != null) {
            try {
                synchronized (Configuration.class) {
                    // Loaded fully before assignment, so a read error leaves the previous pps in place.
                    Properties loaded = new Properties();
                    loaded.load(in);
                    pps = loaded;
                }
            } catch (IOException e) {
                LOGGER.warn("configuration File not found!" + e.getMessage(), e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.warn("configuration File close failed!" + e.getMessage(), e);
                }
            }

        }
        
    }

    /**
     * Console port wins whenever it differs from the default, then the map's port, then the
     * console port. Example: console 10077 gives 10077; console 10066 with 12000 in the map gives
     * 12000; console 10066 and no key gives 10066. Console parameters must be present, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getServicePort() {

        String portInPPS = MapUtils.getString(pps, SERVER_CONFIG_SERVICE_PORT_KEY);
        if (!getConsoleParams().mineServerPort().equals(Configuration.SERVER_CONFIG_PORT_DEFAULT)) {
            return Integer.parseInt(getConsoleParams().mineServerPort());
        }
        if (portInPPS != null) {

            return Integer.parseInt(portInPPS);
        } else {
            return Integer.parseInt(getConsoleParams().mineServerPort());
        }
    }

    public static EClusterControllerType getClusterContollerType() throws IllegalClusterControllerTypeException {
        String serviceType = MapUtils.getString(pps, SERVER_CONFIG_MASTER_TYPE_KEY);
        // Only the blank test trims, so " zk" with a leading space is not blank, matches neither
        // value and throws with the raw value as message.
        if (null == serviceType || serviceType.trim().equals("") || serviceType.equals(CLUSTER_CONTROLLER_TYPE_ZOOKEEPER)) {
            return EClusterControllerType.ZOOKEEPER;
        } else if (serviceType.equals(CLUSTER_CONTROLLER_TYPE_DEFAULT)) {
            return EClusterControllerType.DEFAULT;
        } else {
            throw new IllegalClusterControllerTypeException(serviceType);
        }
    }

    public static String getZkGroup() {
        return DEFAULT_ZK_GROUP;
    }

    public static String[] getMasters() throws MineException {
        String mine_masters = MapUtils.getString(pps, SERVER_CONFIG_MASTER_NAME_KEY);
        if (mine_masters == null) {
            throw new MineException("No \"" + SERVER_CONFIG_MASTER_NAME_KEY + "\" configuration segment in file \"platform.properties\" ! " +
                    "example: \"" + SERVER_CONFIG_MASTER_NAME_KEY + "=localhost:10066;localhost:10067 \"");
        } else {
            // Entries are not trimmed, and split drops trailing empty strings: "a:1;b:2;" gives
            // two entries, ";;" gives none and fails below, while an empty value gives one empty
            // entry and passes.
            String[] masters = mine_masters.split(";");
            if (masters.length == 0) {
                throw new MineException("The  format of\"" + SERVER_CONFIG_MASTER_NAME_KEY + "\" " +
                        "configuration segment  in file \"platform.properties\" is Fault ! actual:" + mine_masters + " " +
                        "expected format: \"" + SERVER_CONFIG_MASTER_NAME_KEY + "=localhost:10066;localhost:10067 \"");
            }
            return masters;
        }
    }

    public static String getLogServiceURL() {
        return MapUtils.getString(pps, TEMPO_MINE_LOG_URL_KEY);
    }

    /**
     * Generic lookup used for the URL and path keys above; null when absent.
     */
    public static String getConfigValue(String key) {
        return MapUtils.getString(pps, key);
    }

    /**
     * Node-wide master flag, false until set; public, so it can also be changed directly.
     */
    public static AtomicBoolean isMaster = new AtomicBoolean(false);

    public static boolean isMaster() {
        return isMaster.get();
    }

    public static void setIsMaster(boolean isMasterV) {
        isMaster.set(isMasterV);
    }


    /**
     * initPPS treats a null result as no console parameters, while getServicePort needs a non-null
     * one.
     */
    public static ServerParams.Params getConsoleParams() {
        return ServerParams.consoleParams();
    }

}
