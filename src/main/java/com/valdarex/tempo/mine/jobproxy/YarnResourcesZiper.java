/*
 * Builds a comma-separated list of paths to configuration, key and certificate files found in one
 * resource folder. The folder defaults to conf under the Spark home and can be replaced by an
 * environment variable. Which file names are looked for depends on whether Kerberos is enabled,
 * and only files that exist are listed.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.utils.HttpClientUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * @Descroption : 配置文件打包
 */
public class YarnResourcesZiper {

    private static Logger logger = Logger.getLogger(YarnResourcesZiper.class);

    /**
     * The environment variable that, when set, replaces <spark home>/conf as the folder searched
     * for resource files.
     */
    public static final String RESOURCE_FOLDER_ENV_NAME = "TEMPO_SPARK_YARN_SUBMIT_FILES_FOLDER";

    private String sparkHome;

    private String resourceFolder;

    private StringBuilder zipTargetFilePath;

    /**
     * Used when tempo_hadoop_kerberos_enabled reads as true; adds Kerberos configuration, keytabs
     * and krb5.conf to the names of the plain list.
     */
    public static String[] zipResources = {
            "log4j.properties",
            "hive-site.xml",
            "hbase-site.xml",
            "tempo-kerberos-config-site.xml",
            "tempo-hbase-storage-handler.keytab",
            "tempo-hive-storage-handler.keytab",
            "mine-key.pub",
            HttpClientUtils.getTempoCertFileName(),
            "krb5.conf"
    };

    public static String[] zipResourcesNoAuthc = {
            "log4j.properties",
            "hive-site.xml",
            "hbase-site.xml",
            "mine-key.pub",
            HttpClientUtils.getTempoCertFileName()
    };

    public YarnResourcesZiper(String sparkHome) throws IOException {
        this.sparkHome = sparkHome;
        String yarnResourceFiles = this.sparkHome + File.separator + "conf";
        // The variable is read once here; any set value replaces the default folder for the life
        // of this object.
        String envFolder = System.getenv().get(RESOURCE_FOLDER_ENV_NAME);
        if (envFolder != null) {
            yarnResourceFiles = envFolder;
            YarnResourcesZiper.logger.info("\"ENV " + RESOURCE_FOLDER_ENV_NAME + "\" value is " + yarnResourceFiles);
        }

        this.resourceFolder = yarnResourceFiles;
    }

    /**
     * 获取资源目录下的文件
     *
     * @return 文件路径
     * @throws IOException 获取资源目录下文件是发生异常
     */
    public String getResourcesFiles() throws IOException {
        String kerberosEnable = LoadProperties.getPro("tempo_hadoop_kerberos_enabled");

        // Reset on each call, so paths from earlier calls do not accumulate.
        zipTargetFilePath = new StringBuilder();

        // The Kerberos list is used only when the property is present and Boolean.valueOf reads it
        // as true, ignoring case; an absent property or any other value falls through to the
        // shorter list.
        if (kerberosEnable != null) {
            boolean flag = Boolean.valueOf(kerberosEnable);

            if (flag) {
                String[] zipFilePaths = new String[zipResources.length];

                for (int i = 0; i < zipFilePaths.length; i++) {
                    String filePath = resourceFolder + File.separator + zipResources[i];
                    if (new File(filePath).exists()) {
                        zipTargetFilePath.append(filePath).append(",");
                    }
                }

                return zipTargetFilePath.toString();
            }
        }

        String[] zipFilePaths = new String[zipResourcesNoAuthc.length];

        for (int i = 0; i < zipFilePaths.length; i++) {
            String filePath = resourceFolder + File.separator + zipResourcesNoAuthc[i];
            if (new File(filePath).exists()) {
                zipTargetFilePath.append(filePath).append(",");
            }
        }

        // Each existing file is followed by a comma, so the text ends with one: with only
        // log4j.properties and hive-site.xml present it is
        // "<folder>/log4j.properties,<folder>/hive-site.xml,", and with none it is empty.
        return zipTargetFilePath.toString();
    }

}
