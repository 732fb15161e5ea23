/*
 * Replaces Hadoop and Hive jars in a web application's WEB-INF/lib, and Hadoop jars in Spark's
 * jars directory, with the jars of a chosen version. main runs initParam first, which finds
 * WEB-INF from this class's own location and reads the versions and override flags from one
 * properties file. initParam also reads jar name patterns from a section file through
 * ConfigFileParser. deployHadoopLib and deployHiveLib then act only on the fields it set, and each
 * one copies anything only when the number of jars found in the versioned directory equals the
 * number of patterns.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DeployBigdataComponent {

    /**
     * Jar file name patterns in which "*" is a wildcard; they come from the "hadoop" section and
     * stay empty if that section is missing or empty, which disables the Hadoop step.
     */
    private Set<String> hadoopLibNames = new HashSet<String>();

    private Set<String> hiveLibNames = new HashSet<String>();

    //兼容的hadoop版本
    private String hadoopVersion = null;

    /**
     * Name of the subdirectory of TEMPO_HIVE_HOME that holds the Hive jars to deploy; null when
     * not configured, which skips the Hive step.
     */
    private String hiveVersion = null;

    // hadoop版本替换模式 true:强制替换模式 false:不进行强制替换
    private boolean bHadoopOverrideMode = true;

    // hive版本替换模式，同上
    private boolean bHiveOverrideMode = true;

    /**
     * Set by initParam; both deploy methods build their target directory from it, so they must not
     * run before initParam.
     */
    private String webAppLibPath = null;

    //hadoop路径(即HADOOP_HOME环境变量)
    private String hadoopHome = System.getenv("HADOOP_HOME");

    //spark lib路径(即SPARK_HOME环境变量)
    private String sparkHome = System.getenv("SPARK_HOME");

    //hive lib路径 (即TEMPO_HIVE_HOME环境变量)
    private String hiveHome = System.getenv("TEMPO_HIVE_HOME");

    //mine-bigdata-component-version.properties配置文件默认位置 （class下）
    private final String BIGDATA_COMPONENT_JARS_CFG = "mine-bigdata-component-version.properties";

    //mine-bigdata-component-compatible.properties配置文件默认位置 （class下）
    private final String BIGDATA_COMPONENT_VERSION_CFG = "mine-bigdata-component-compatible.properties";

    /**
     * Must run before either deploy method. It leaves fields at their defaults when a config file
     * is absent, and it throws IOException only if reading the properties file fails.
     */
    private void initParam() throws IOException {
        // getResource("") yields the URL of this class's package directory, so the code must be
        // loaded from somewhere under a WEB-INF directory.
        URL url = DeployBigdataComponent.class.getResource("");
        // For a class loaded from a jar, the URL path begins with "file:", which is cut off here;
        // a class loaded from WEB-INF/classes has no such prefix.
        String webInfoPath = url.getPath();
        if (webInfoPath.startsWith("file:")) {
            webInfoPath = webInfoPath.substring("file:".length());
        }

        // Keeps the path up to and including the first "WEB-INF", e.g.
        // "/opt/app/WEB-INF/lib/mine.jar!/com/valdarex/..." becomes "/opt/app/WEB-INF", and "lib"
        // is then appended.
        webInfoPath = webInfoPath.substring(0, webInfoPath.indexOf("WEB-INF") + "WEB-INF".length());
        webAppLibPath = webInfoPath + File.separator + "lib";

        //读取mine-bigdata-component-version.properties配置文件  获取兼容的hadoop版本
        String propertiesPath = webInfoPath + File.separator + "classes" + File.separator + BIGDATA_COMPONENT_JARS_CFG;
        // If the file is missing, p stays empty, both versions stay null, and both deploy steps
        // are skipped by their blank checks.
        Properties p = new Properties();
        File pf = new File(propertiesPath);
        if(pf.exists()) {
            FileInputStream propertiesIn = new FileInputStream(propertiesPath);
            try {
                p.load(propertiesIn);
            } finally {
                propertiesIn.close();
            }
        } else {
            System.out.println("未找到" + BIGDATA_COMPONENT_JARS_CFG + "配置文件，将从数据库获取hadoop版本信息");
        }

        hadoopVersion = p.getProperty("tempo_mine_hadoop_version");

        // 若未配置，则默认为true
        if(p.getProperty("tempo_mine_hadoop_version_override_mode") != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
            // turns the Hadoop override off.
            bHadoopOverrideMode = Boolean.valueOf(p.getProperty("tempo_mine_hadoop_version_override_mode"));
        }

        hiveVersion = p.getProperty("tempo_mine_hive_version");

        if(p.getProperty("tempo_mine_hive_version_override_mode") != null) {
            bHiveOverrideMode = Boolean.valueOf(p.getProperty("tempo_mine_hive_version_override_mode"));
        }

        //读取mine-bigdata-component-compatible.properties 获取需要替换的hadoop包名
        String hadoopProPath = webInfoPath + File.separator + "classes" + File.separator + BIGDATA_COMPONENT_VERSION_CFG;
        File hadoopProFile = new File(hadoopProPath);
        if(hadoopProFile.exists()) {
            ConfigFileParser configFileParser = new ConfigFileParser();
            configFileParser.parse(new FileInputStream(hadoopProPath));
            Set<String> hadoopLibs = configFileParser.getSection("hadoop");
            Set<String> hiveLibs = configFileParser.getSection("hive");

            // Only a non-empty section replaces the default empty set.
            if(hadoopLibs.size() > 0) {
                hadoopLibNames = hadoopLibs;
            }

            System.out.println("hiveLibs.size():" + hiveLibs.size());
            if(hiveLibs.size() > 0) {
                hiveLibNames = hiveLibs;
            }
        } else {
            System.out.println("未找到" +  BIGDATA_COMPONENT_VERSION_CFG +"配置文件");
        }
    }

    public void deployHadoopLib() throws IOException {
        // The Hadoop step needs override mode, at least one pattern, both HADOOP_HOME and
        // SPARK_HOME, and a version; otherwise it does nothing.
        if (bHadoopOverrideMode && hadoopLibNames.size() > 0 && DeployUtils.isNotBlank(hadoopHome)
                && DeployUtils.isNotBlank(sparkHome) && DeployUtils.isNotBlank(hadoopVersion)) {

            File webAppLibFile = new File(webAppLibPath);
            String sparkLibPath = sparkHome + File.separator + "jars";
            File sparkLibFile = new File(sparkLibPath);

            // Each pattern becomes a regex by turning "*" into "(.*)", and the whole file name
            // must match. For example, "hadoop-common-*.jar" matches "hadoop-common-2.7.3.jar",
            // because the unescaped "." matches any character.
            File[] sparkTargetLibs = sparkLibFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean flag = false;
                    for (String str : hadoopLibNames) {
                        String matchStr = str.replace("*", "(.*)");
                        if (name.matches(matchStr)) {
                            flag = true;
                        }
                    }
                    return flag;
                }
            });

            // Same pattern test as for Spark, applied to the web application's lib directory.
            File[] webTargetLibs = webAppLibFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean flag = false;
                    for (String str : hadoopLibNames) {
                        String matchStr = str.replace("*", "(.*)");
                        if (name.matches(matchStr)) {
                            flag = true;
                        }
                    }
                    return flag;
                }
            });

            if(DeployUtils.isNotBlank(hadoopHome)){
                File hadoopFile = new File(hadoopHome);
                // The versioned jars live in a sibling of HADOOP_HOME, e.g. HADOOP_HOME
                // "/opt/hadoop/current" with version "2.7.3" gives "/opt/hadoop/2.7.3".
                String hadoopHomeParentPath = hadoopFile.getParent();

                String hadoopPath = hadoopHomeParentPath + File.separator + hadoopVersion;
                File hadoopVersionFile = new File(hadoopPath);
                // An existing but empty version directory is reported the same way as a missing
                // one.
                if (hadoopVersionFile.exists() && hadoopVersionFile.listFiles().length > 0) {

                    List<File> fileList = DeployUtils.getChildrenFiles(hadoopPath, ".jar", hadoopLibNames);
                    // Nothing is deleted or copied unless one jar was found per pattern, so a
                    // partial version directory never leaves the targets without a Hadoop jar.
                    if (hadoopLibNames.size() == fileList.size()) {
                        // 删除spark文件夹下旧的hadoop相关包
                        DeployUtils.deleteRedundantFile(sparkTargetLibs, fileList);
                        // 删除webapp目录下旧的hadoop相关包
                        DeployUtils.deleteRedundantFile(webTargetLibs, fileList);

                        // Each new jar goes to both targets; a false result from the copy is
                        // reported as the file already being there.
                        for(File srcFile : fileList) {
                            boolean webappFlag = DeployUtils.copyFileToDirectory(srcFile, webAppLibFile);
                            if (webappFlag) {
                                System.out.println("文件" + srcFile.getName() +"成功copy到webapp lib目录下");
                            } else {
                                System.out.println("文件" + srcFile.getName() +"在webapp目录下已存在");
                            }

                            boolean sparkFlag = DeployUtils.copyFileToDirectory(srcFile, sparkLibFile);
                            if (sparkFlag) {
                                System.out.println("文件" + srcFile.getName() +"成功copy到spark jars目录下");
                            } else {
                                System.out.println("文件" + srcFile.getName() +"在spark jars目录下已存在");
                            }
                        }
                    } else {
                        System.out.println("目录" + hadoopVersionFile.getAbsolutePath() + "下jars包不完整，" +
                                "不能进行hadoop版本替换，请检查！");
                    }
                } else {
                    System.out.println("目录" + hadoopVersionFile.getAbsolutePath() + "不存在" );
                }
            }
        }
    }

    public void deployHiveLib() throws IOException {
        // Unlike the Hadoop step, this needs neither SPARK_HOME nor HADOOP_HOME and only updates
        // the web application's lib directory.
        if (bHiveOverrideMode && hiveLibNames.size() > 0 && DeployUtils.isNotBlank(hiveHome)
                && DeployUtils.isNotBlank(hiveVersion)) {

            File webAppLibFile = new File(webAppLibPath);

            File[] webTargetLibs = webAppLibFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean flag = false;
                    for (String str : hiveLibNames) {
                        String matchStr = str.replace("*", "(.*)");
                        if (name.matches(matchStr)) {
                            flag = true;
                        }
                    }
                    return flag;
                }
            });

            if(DeployUtils.isNotBlank(hiveHome)){
                // Here the version directory is a child of TEMPO_HIVE_HOME, e.g. "/opt/hive" with
                // version "2.1.1" gives "/opt/hive/2.1.1".
                String hivePath = hiveHome + File.separator + hiveVersion;
                File hiveVersionPathFile = new File(hivePath);
                if (hiveVersionPathFile.exists() && hiveVersionPathFile.listFiles().length > 0) {

                    List<File> fileList = DeployUtils.getChildrenFiles(hivePath, ".jar", hiveLibNames);
                    // Same all-or-nothing rule as for Hadoop: old jars are removed only when a
                    // full set of replacements was found.
                    if (hiveLibNames.size() == fileList.size()) {
                        // 删除webapp目录下旧的hive相关包
                        DeployUtils.deleteRedundantFile(webTargetLibs, fileList);

                        for(File srcFile : fileList) {
                            boolean webappFlag = DeployUtils.copyFileToDirectory(srcFile, webAppLibFile);
                            if (webappFlag) {
                                System.out.println("文件" + srcFile.getName() +"成功copy到webapp lib目录下");
                            } else {
                                System.out.println("文件" + srcFile.getName() +"在webapp目录下已存在");
                            }
                        }
                    } else {
                        System.out.println("目录" + hiveVersionPathFile.getAbsolutePath() + "下jars包不完整，" +
                                "不能进行hive版本替换，请检查！");
                    }
                } else {
                    System.out.println("目录" + hiveVersionPathFile.getAbsolutePath() + "不存在" );
                }
            }
        }
    }

    /**
     * initParam has to run first because it sets the paths, versions and patterns the deploy steps
     * read; the Hadoop and Hive steps use separate settings and each may be skipped on its own.
     */
    public static void main(String[] args) throws IOException {
        DeployBigdataComponent deployHadoop = new DeployBigdataComponent();
        deployHadoop.initParam();
        deployHadoop.deployHadoopLib();
        deployHadoop.deployHiveLib();
    }
}
