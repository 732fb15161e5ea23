/*
 * At bean initialisation, builds a local SparkSession on two threads with its web UI on the port
 * given by tempo_mine_spark_ui_port (default 4040), after a Kerberos login. Its mode property
 * defaults to true, whereas InnerSparkLoader's defaults to false, so with the property unset only
 * this class starts a session. A failure is logged together with its exception.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.KerberosUtil;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.springframework.stereotype.Component;

@Component
public class InnerSparkUIPortLoader {
    private static SparkSession spark = null;

    @PostConstruct
    public void init() {
        // The logger is looked up under InnerSparkLoader's class, so these messages appear under
        // that logger name.
        Logger LOG = Logger.getLogger(InnerSparkLoader.class);
        Map<String, String> properties = LoadProperties.getProp();
        String sparkUiPort = MapUtils.getString(properties, "tempo_mine_spark_ui_port","4040");
        // Runs only when tempo_mine_sparkcontext_mode is not set to false.
        boolean sparkContextMode = MapUtils.getBooleanValue(properties, "tempo_mine_sparkcontext_mode", true);
        if (sparkContextMode && spark == null) {
            try {
                KerberosUtil.loginHdfs(null);
                // getOrCreate returns any session that already exists in the JVM, so whichever
                // loader runs first sets up the shared context.
                spark = SparkSession.builder()
                        .master("local[2]")
                        .appName("Tempo Spark Loader")
                        .config("spark.ui.port", sparkUiPort) // 设置spark UI端口号
                        .getOrCreate();
                LOG.info("set spark ui port.");
            } catch (Exception e) {
                // Every failure is logged together with the exception itself.
                LOG.error("Failed to start SparkSession with spark ui port " + sparkUiPort, e);
            }

        } else if (spark != null) {
            // Reached when mode is disabled but a session exists, or when a session was already
            // built here.
            LOG.info("SparkSession has initialised.");
        } else {
            LOG.info("To do nothing with SparkSession.");
        }
    }

}
