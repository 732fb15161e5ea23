/*
 * At bean initialisation, when the property tempo_mine_sparkcontext_mode is "true"
 * (case-insensitive; the default is false), logs in through KerberosUtil and builds a local
 * SparkSession on two threads. Its SQL warehouse directory is the JVM temp directory, and a
 * trivial query is run so that start-up cost is paid at boot. Failures are logged by message only.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.KerberosUtil;

import java.io.File;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SparkSession;
import org.springframework.stereotype.Component;

@Component
public class InnerSparkLoader {

    /**
     * The field is static, so the session is shared by every instance and is built at most once
     * per class loader.
     */
    private static SparkSession spark = null;

    @PostConstruct
    public void init() {
        Logger LOG = Logger.getLogger(InnerSparkLoader.class);
        Map<String, String> properties = LoadProperties.getProp();
        String sparkContextMode = MapUtils.getString(properties, "tempo_mine_sparkcontext_mode", "false");
        if (sparkContextMode.equalsIgnoreCase("true")) {
            if (spark == null) {
                String tmpPath = System.getProperty("java.io.tmpdir");
                try {
                    KerberosUtil.loginHdfs(null);

                    // Converts the temp directory to a file: URL, for example file:/tmp/, as the
                    // warehouse setting.
                    String localPath = new File(tmpPath).toURI().toURL().toString();

                    // If a session already exists in the JVM, getOrCreate returns that one instead
                    // of building a new session.
                    spark = SparkSession.builder()
                            .master("local[2]")
                            .appName("Tempo Spark Loader")
                            .config("spark.sql.warehouse.dir", localPath)
                            .getOrCreate();
                    // count() forces the query to actually execute, so the session is fully
                    // started before the log line below.
                    spark.sql("select 1").count();
                    LOG.info("SparkSession initialise over.");
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
            } else if (spark != null) {
                LOG.info("SparkSession has initialised.");
            } else {
                LOG.info("To do nothing with SparkSession.");
            }
        }
    }
}
