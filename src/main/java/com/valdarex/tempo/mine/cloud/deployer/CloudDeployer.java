/*
 * Deploys Spark job jars and cluster configuration for a Hadoop/Spark setup, driven by name rules
 * read from the classpath resource mine-distribute-jars.cfg. load parses the exclude, minejars and
 * sparkjars sections into FileInfo rules, and the constructor calls it, so logInfo and the
 * counters exist before anything else runs. deployToHdfs then edits spark-defaults.conf, clears
 * old jars, collects jars from the Spark jar directory, the web lib directory and the tempo
 * customjars and tempojars folders, uploads them to HDFS, copies them into local Spark directories
 * and uploads the word2vecModel files. Every step appends to the shared logInfo buffer and the
 * upLoaded, ignored and zeros counters, which readLogInfo and the getters report. Other public
 * methods install Hadoop site files and Kerberos files, edit spark-defaults.conf and a Kerberos
 * XML, and check HDFS access by listing the root and by a write/read round trip.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.Krb5ConfigUtils;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.CfgConfigParser;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.config.SparkDefaultsConf;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.cloud.deployer.exception.IllegalHadoopConfigFileName;
import com.valdarex.tempo.mine.jobproxy.YarnLogger;
import com.valdarex.tempo.mine.jobproxy.utils.ListUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class CloudDeployer {

    private static final Logger LOGGER = Logger.getLogger(CloudDeployer.class);

    public final static String HIVE_SITE_XML_FILE_NAME = "hive-site.xml";
    public final static String HBASE_SITE_XML_FILE_NAME = "hbase-site.xml";
    public final static String HADOOP_CORE_SITE_XML_FILE_NAME = "core-site.xml";
    public final static String SPARK_DEFAULTS_CONF = "spark-defaults.conf";

    /**
     * Both local Spark jar directories are resolved once, when the class loads. If resolution
     * throws, the error is only logged and both fields stay null. copyFileToSparkJars and the
     * later deploy steps read these static values, not the deployToHdfs parameter.
     */
    private static String sparkJarsPath;
    private static String sparkTempoJarsPath;

    static {
        try {
            sparkJarsPath = MinePathConstantsUtils.getLocalSparkJobsDir("jars");
            sparkTempoJarsPath = MinePathConstantsUtils.getLocalSparkJobsDir("tempo" + File.separator + "jars");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Whitelist checked by installHadoopClientByFile. Any upload whose file name is not one of
     * these five is rejected before anything is written.
     */
    public final static Set<String> ALLHADOOPSITEFILES = new HashSet<>();

    static {
        ALLHADOOPSITEFILES.add(HIVE_SITE_XML_FILE_NAME);
        ALLHADOOPSITEFILES.add(HADOOP_CORE_SITE_XML_FILE_NAME);
        ALLHADOOPSITEFILES.add("hdfs-site.xml");
        ALLHADOOPSITEFILES.add("yarn-site.xml");
        ALLHADOOPSITEFILES.add(HBASE_SITE_XML_FILE_NAME);
    }

    // 需要额外上传的mine相关jar
    public Map<String, FileInfo> allOtherMineJars = new HashMap<>();
    // 用于覆盖spark中的mine相关Jar
    public Map<String, FileInfo> allMineJarsForSpark = new HashMap<>();

    // spark中针对集群自定义的jar
    public Map<String, FileInfo> allOtherSparkJars = new HashMap<>();

    // 排除的mine相关jar
    private Map<String, FileInfo> allExcludeMineJars = new HashMap<>();

    /**
     * Counters shared by every upload and copy method. upLoaded counts HDFS uploads that overwrote
     * or were reported as written, plus each successful copyLocalJar. ignored counts uploads that
     * were skipped. zeros counts uploads whose HDFS listing or size check failed. Only load resets
     * them.
     */
    private int upLoaded = 0;
    private int ignored = 0;
    private int zeros = 0;

    /**
     * Stays null until load succeeds, and every deploy step appends to it without a null check.
     * That is why the constructor runs load first. readLogInfo returns an empty string while the
     * field is null.
     */
    private StringBuffer logInfo = null;

    public CloudDeployer() {
        load();
    }

    /**
     * A missing resource and a parse failure both end in a RuntimeException, so a constructed
     * instance always has the rule maps filled. Each cfg entry is either a plain jar name or a
     * "regex:" pattern, and it is stored under its raw text as the map key.
     */
    public void load() {
        InputStream in = CloudDeployer.class
                .getResourceAsStream("/mine-distribute-jars.cfg");
        // The three rule maps are cleared before parsing, so a repeated load replaces their rules
        // instead of merging them.
        allExcludeMineJars.clear();
        allOtherMineJars.clear();
        allOtherSparkJars.clear();
        if (in != null) {
            try {
                CfgConfigParser parser = new CfgConfigParser();
                parser.parse(in);
                Set<String> excludes = parser.getSection("exclude");
                for (String name : excludes) {
                    allExcludeMineJars.put(name, new FileInfo(name));
                }
                Set<String> minejars = parser.getSection("minejars");
                for (String name : minejars) {
                    allOtherMineJars.put(name, new FileInfo(name));
                }
                Set<String> sparkjars = parser.getSection("sparkjars");
                for (String name : sparkjars) {
                    allOtherSparkJars.put(name, new FileInfo(name));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeException("配置文件cfg格式不正确，请检查");
            } finally {
                // The stream is closed whether or not parsing failed. The RuntimeException thrown
                // in the catch still propagates after this.
                IOUtils.closeQuietly(in);
            }

            //注意，这里获得的所有mine包，没有排除hdfs中的相关mine包并做版本检查之类的判断
            for (Entry<String, FileInfo> entry : allOtherMineJars.entrySet()) {
                // allMineJarsForSpark is not cleared in load. After a second call it therefore
                // holds the minejars rules from every load so far, and copyWebLibToSparkJars
                // replays all of them.
                allMineJarsForSpark.put(entry.getKey(), entry.getValue());
            }

            // Counters and the log are reset only on a successful load. To get a fresh summary on
            // the same instance, call load before the next deployment.
            upLoaded = 0;
            ignored = 0;
            zeros = 0;
            logInfo = new StringBuffer();
        } else {
            throw new RuntimeException("初始化失败，请升级配置文件：mine-distribute-jars.cfg");
        }
    }

    /**
     * Steps 1 to 4 run outside the try block, so their exceptions reach the caller. From step 5
     * on, failures are written to logInfo instead of being thrown. The sparkJarsPath parameter
     * hides the static field of the same name: steps 2 and 4 use the parameter, while step 6
     * (copyWebLibToSparkJars) uses the static field.
     */
    public void deployToHdfs(String sparkJarsPath, String webServerLibPath, String hdfsPath, boolean isClear)
            throws Exception {
        // 1.修改spark_home/conf/spark-default.conf
        SparkDefaultsConf sparkProps = new SparkDefaultsConf();
        // Points the driver class path at the tempo jars folder under the Spark home, which is the
        // folder that steps 6 to 8 fill.
        String tempoClasspath = MinePathConstantsUtils.getSpark_home() + "/tempo/jars/*";
        sparkProps.updateItem("spark.driver.extraClassPath", tempoClasspath);

        sparkProps.save();

        // 2.如果spark/jars中存在com.valdarex.tempo，将所有com.valdarex.tempo相关Jar删除
        File sparkJars = new File(sparkJarsPath);
        // sparkJarsPath must be an existing directory. Otherwise listFiles yields null and the
        // length check below cannot run.
        File[] oldJars = sparkJars.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("com.valdarex.tempo");
            }
        });
        // Old com.valdarex.tempo jars in spark/jars are deleted only when isClear is set.
        if (oldJars.length > 0 && isClear) {
            // Old jars are deleted without checking the result of delete. The log still reports
            // the full count as deleted.
            logInfo.append("在" + sparkJarsPath + "下找到com.valdarex.tempo开头的jar包 " + oldJars.length + " 个，已删除;\n");
            for (File file : oldJars) {
                file.delete();
            }
        }

        // With isClear, every entry directly inside the local tempo jars folder is deleted.
        // File.delete does not remove a non-empty subdirectory.
        File tempoJars = new File(sparkTempoJarsPath);
        if (tempoJars.exists() && isClear) {
            File[] jars = tempoJars.listFiles();
            for (File f : jars) {
                f.delete();
            }
        }

        // 3.找到webapps下lib包下包含com.valdarex.tempo的jar
        Map<String, FileInfo> allWebAppMineJars = findAllWebMineJars(webServerLibPath);


        if (hdfsPath.endsWith("*")) {
            hdfsPath = hdfsPath.substring(0, hdfsPath.length() - 1);
        }

        // 4.抽取sparkJarsPath中的所有的jar包，需要allWebAppMineJars过滤jar包
        Map<String, FileInfo> allSparkJars = extractJarsToFilesMap(sparkJarsPath, null, false, allWebAppMineJars);

        // When clearing, any Spark jar that matches a minejars rule is dropped. Those names are
        // then uploaded only from the web lib directory, by the third copy in step 5. Removing
        // through the iterator avoids a ConcurrentModificationException while the map is being
        // walked.
        if (isClear) {
            Iterator<Entry<String, FileInfo>> it = allSparkJars.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, FileInfo> entry = it.next();
                for (FileInfo rule : allOtherMineJars.values()) {
                    if (rule.match(entry.getKey())) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        // HdfsUtil.kerbConfig runs before the FileSystem is created from the shared HdfsUtil.conf.
        // The scheme and authority of hdfsPath select the target cluster.
        Path uploadFilePath = new Path(hdfsPath);
        HdfsUtil.kerbConfig();
        FileSystem fs = FileSystem.get(URI.create(uploadFilePath.toString()), HdfsUtil.conf);
        try {
            // 仅清空属于当前项目（带有tempo、spark字样且以jars/结尾）的hdfs目录
            if (hdfsPath.contains("tempo") && hdfsPath.contains("spark")) {
                // The remote directory is wiped only if the path contains both "tempo" and "spark"
                // and ends with "jars/". For example, "/user/tempo/spark/jars/" qualifies, while
                // "/user/spark/jars/" and "/tempo/spark/lib/" do not.
                if (hdfsPath.endsWith("jars/")) {
                    if (isClear) {
                        HdfsUtil.deleteFileByDirectory(hdfsPath, fs);
                    }
                }
            }

            // 5.将allSparkJars，allMineJars拷贝到远程上
            copyMapsFileToHdfs(hdfsPath, allSparkJars, null, fs);
            // Order matters when names collide. The Spark jars carry overwrite false, the web mine
            // jars and the rule-based minejars carry overwrite true. A jar that is already on HDFS
            // can therefore be skipped in the first pass but replaced in the later ones.
            copyMapsFileToHdfs(hdfsPath, allWebAppMineJars, null, fs);
            copyMapsFileToHdfs(hdfsPath, allOtherMineJars, webServerLibPath, fs);

            //6.将allMineJarsForSpark拷贝到spark/jars
            copyWebLibToSparkJars(webServerLibPath);

            // 7.根据customjars文件夹拷贝到hdfs
            String customjarsDir = MinePathConstantsUtils.getSpark_home()
                    + File.separator + "tempo" + File.separator
                    + "customjars";
            // The folder is created first because extractJarsToFilesMap throws MineException when
            // its directory is missing.
            createDir(customjarsDir);
            // Custom jars are marked for overwrite and also copied into the local tempo jars
            // folder. That local copy is skipped silently if the folder does not exist.
            Map<String, FileInfo> allCustomJars = extractJarsToFilesMap(customjarsDir, null, true, null);
            copyMapsFileToHdfs(hdfsPath, allCustomJars, null, fs);
            copyMapsFileToLocal(sparkTempoJarsPath, allCustomJars);

            // 8.将指定组件改为最新版本
            String tempojarsDir = MinePathConstantsUtils.getSpark_home()
                    + File.separator + "tempo" + File.separator
                    + "tempojars";
            createDir(tempojarsDir);
            // These jars are collected with overwrite false, but copyVersionUpdate always uploads
            // with overwrite true, so the flag has no effect here.
            Map<String, FileInfo> allTempoJarsJars = extractJarsToFilesMap(tempojarsDir, null, false, null);
            copyVersionUpdate(allTempoJarsJars, hdfsPath, sparkTempoJarsPath);

            // 上传word2vecModel
            if (!HdfsUtil.pathIsExist(hdfsPath + "word2vecModel")) {
                HdfsUtil.createFileByDirectory(hdfsPath, "word2vecModel/data");
                HdfsUtil.createFileByDirectory(hdfsPath, "word2vecModel/metadata");
            }
            // The null check uses MinePathConstantsUtils, but the local model path is built from
            // PluginsEnvUtils.getTempoHome.
            if (MinePathConstantsUtils.getTempo_home() != null) {
                // word2vecModel位于appdata/textminingdata目录下
                String path = PluginsEnvUtils.getTempoHome() + File.separator
                        + "appdata" + File.separator + "textminingdata"
                        + File.separator + "word2vecModel";
                File dataFiles = new File(path + File.separator + "data");
                if (dataFiles.exists()) {
                    for (File f : dataFiles.listFiles()) {
                        // Each file under data is uploaded with overwrite true. Only the message
                        // in log[0] is kept, and the counters are not touched.
                        String[] log = HdfsUtil.uploadFileOrDirToHdfs(f.getAbsolutePath(), hdfsPath + "word2vecModel/data/" + f.getName(), true, fs);
                        logInfo.append(log[0]);
                    }
                } else {
                    logInfo.append("未查询到挖掘节点文本相似度运行所需要的word2vecModel/data下的文件");
                }

                File metaDataFiles = new File(path + File.separator + "metadata");
                if (metaDataFiles.exists()) {
                    for (File f : metaDataFiles.listFiles()) {
                        String[] log = HdfsUtil.uploadFileOrDirToHdfs(f.getAbsolutePath(), hdfsPath + "word2vecModel/metadata/" + f.getName(), true, fs);
                        logInfo.append(log[0]);
                    }
                } else {
                    logInfo.append("未查询到挖掘节点文本相似度运行所需要的word2vecModel/metadata下的文件");
                }
            }

            // Summary of the counters. zeros is reported as the error count.
            logInfo.append(String.format("上传完成，共覆盖文件：%s,忽略：%s,错误：%s。\n", upLoaded, ignored, zeros));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            String log = "\n部署失败，出现异常：" + e.getMessage() + ";";
            logInfo.append(log);
        } finally {
            LOGGER.info("Tempo-mine-deploy:" + "fs closed!");
            // The FileSystem is closed even when a step failed, so it cannot be reused after this
            // method returns.
            fs.close();
        }
    }

    /**
     * 将指定的jar包变为最新版本
     *
     * @throws Exception
     */
    private void copyVersionUpdate(Map<String, FileInfo> allJars, String hdfsPath, String tempoJarsPath)
            throws Exception {
        // The HDFS listing is taken once, before the loop. A jar deleted while handling one entry
        // still appears in the list when later entries are checked.
        List<Map<String, Object>> allhdfsFiles = HdfsUtil.listFiles(hdfsPath, false);
        String minePrefix = "com.valdarex.tempo.mine";
        //将更新的jar包拷贝到hdfs,不进行版本校验
        for (Entry<String, FileInfo> entry : allJars.entrySet()) {
            FileInfo fi = entry.getValue();
            File file = new File(fi.filePath);
            // Before the new jar is copied, local copies in tempoJarsPath whose stem matches it
            // are deleted, so the folder keeps a single version.
            compareUpdateVersion(tempoJarsPath, minePrefix, fi.name);
            logInfo.append("删除" + fi.filePath + "下jar包1个，已删除;\n");

            // createFile creates only the file, not its parent folder. compareUpdateVersion has
            // just ensured that folder exists.
            File tempojars = createFile(tempoJarsPath + File.separator + fi.name);
            FileUtils.copyFile(file, tempojars);
            logInfo.append("上传：" + fi.filePath + "至：" + tempojars.getAbsolutePath() + "成功；创建时间："
                    + DateUtils.format(new Date(tempojars.lastModified()), "yyyy-MM-dd HH:mm:ss") + "\n");

            // Only HDFS names under the mine prefix are considered. Other files in the directory
            // are never deleted here.
            for (Map<String, Object> childFile : allhdfsFiles) {
                String childFileName = (String) childFile.get("name");
                if (childFileName.startsWith(minePrefix)) {
                    // The text before the first hyphen is taken as the jar's stem, so
                    // "com.valdarex.tempo.mine.core-2.1.jar" gives
                    // "com.valdarex.tempo.mine.core". An HDFS jar whose stem appears in the new
                    // name but whose full name differs is deleted before the upload.
                    String childfileRealName = childFileName.split("-")[0];
                    if (fi.name.contains(childfileRealName) && !fi.name.equals(childFileName)) {
                        // The listing entry's "path" value is the full HDFS path that the delete
                        // call needs.
                        String filePath = (String) childFile.get("path");
                        HdfsUtil.deleteFileByDirectory(filePath);
                        logInfo.append("在hdfs上删除目录" + filePath + "下的jar包1个，已删除;\n");
                    }
                }
            }

            // The upload always overwrites, whatever fi.needOverWrite says. It passes null instead
            // of the open FileSystem used by the other uploads.
            String[] logs = HdfsUtil.uploadFileOrDirToHdfs(fi.filePath, hdfsPath + fi.name, true, null);
            logInfo.append(logs[0] + "\n");
        }
    }

    /**
     * Creates an empty file only if none exists, and returns the File either way. The parent
     * folder must already exist, or createNewFile throws IOException.
     */
    private File createFile(final String sparkTempoJarsDir) throws IOException {
        File f = new File(sparkTempoJarsDir);
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    /**
     * Makes sure a directory exists at dir. If a plain file occupies the path, mkdirs fails, so
     * the file is deleted and mkdirs is tried again. The File is returned even if the second
     * attempt also fails.
     */
    private File createDir(final String dir) throws IOException {
        File f = new File(dir);
        if (!f.exists() || (f.exists() && !f.isDirectory()
        )) {
            if (!f.mkdirs()) {
                f.delete();
                f.mkdirs();
            }
        }
        return f;
    }

    /**
     * Deletes local jars that are older versions of oriFileName. createDir guarantees that dir is
     * a directory, so listFiles does not return null. For example, with the new jar
     * "com.valdarex.tempo.mine.core-2.1.jar", a local "com.valdarex.tempo.mine.core-2.0.jar" has
     * the stem "com.valdarex.tempo.mine.core", which the new name contains, so it is deleted. The
     * test is a substring test, so a local name whose stem is a prefix of the new name also
     * matches.
     */
    private void compareUpdateVersion(String dir, final String minePrefix, final String oriFileName) throws IOException {
        File[] deleJars = createDir(dir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Selects local files under the mine prefix whose stem (the text before the first
                // hyphen) appears inside the new jar's name. A file with exactly the same name is included.
                return name.startsWith(minePrefix) && oriFileName.contains(name.split("-")[0]);
            }
        });

        if (deleJars.length > 0) {
            for (File node : deleJars) {
                node.delete();
            }
        }
    }

    /**
     * Copies each jar into dir under its own name. Nothing happens if dir does not exist.
     * FileUtils.copyFile replaces the content of an existing target.
     */
    private void copyMapsFileToLocal(String dir, Map<String, FileInfo> allJars) throws IOException {
        File f = new File(dir);
        if (f.exists()) {
            for (Entry<String, FileInfo> entry : allJars.entrySet()) {
                FileInfo fi = entry.getValue();
                File createFile = new File(dir + File.separator + fi.name);
                if (!createFile.exists()) {
                    createFile.createNewFile();
                }
                FileUtils.copyFile(new File(fi.filePath), createFile);
                logInfo.append("上传：" + fi.filePath + "至：" + createFile.getAbsolutePath() + "成功；创建时间："
                        + DateUtils.format(new Date(createFile.lastModified()), "yyyy-MM-dd HH:mm:ss") + "\n");
            }
        }
    }

    /**
     * 将搜寻到的所有webapp/lib/com.meritatat.tempo相关jar拷贝至spark/jars下
     *
     * @param webServerLibPath
     * @throws Exception
     */
    private void copyWebLibToSparkJars(String webServerLibPath) throws Exception {
        //取“官方”包和自定义包的全集，通过删除jar和覆盖获得升级功能
        for (Entry<String, FileInfo> entry : allMineJarsForSpark.entrySet()) {
            // First pass: each minejars rule is resolved against the web lib directory. Matching
            // jars are then removed from and copied into the local Spark folders.
            copyFileToSparkJars(entry, webServerLibPath);
        }

        //这里对web中jar包重新检索，覆盖所有jar包（主要是自定义jar包）。
        Map<String, FileInfo> mapAllWebMine = findAllWebMineJars(webServerLibPath);
        // Second pass: every mine-prefixed jar found in web lib is copied again. Entries built
        // with the three-argument FileInfo constructor are not regex rules, so each one matches
        // only its own exact name.
        for (Entry<String, FileInfo> entry : mapAllWebMine.entrySet()) {
            copyFileToSparkJars(entry, webServerLibPath);
        }
    }

    /**
     * 获得mine-wbe.war下的所有包含com.meritatat.tempo相关的jar
     *
     * @param webServerLibPath
     * @return
     * @throws IOException
     * @throws Exception
     */
    public Map<String, FileInfo> findAllWebMineJars(String webServerLibPath)
            throws IOException, Exception {
        // Picks jars whose names start with "com.valdarex.tempo.mine" and marks them for
        // overwrite. No caller exclusion is passed, but isNeeded still applies the global exclude
        // rules.
        Map<String, FileInfo> allWebAppMineJars = extractJarsToFilesMap(webServerLibPath, "com.valdarex.tempo.mine", true, null);
        return allWebAppMineJars;
    }

    /**
     * 如果jarsPath不为null，相当于上传一个目录到hdfs
     *
     * @param hdfsPath
     * @param allSparkJars
     * @param fs
     * @throws IOException
     */
    private void copyMapsFileToHdfs(String hdfsPath,
                                    Map<String, FileInfo> allSparkJars, String jarsPath, FileSystem fs)
            throws IOException {
        // Both bases are given a trailing separator so that file names can be appended directly.
        if (!hdfsPath.endsWith("/")) {
            hdfsPath += "/";
        }
        if (jarsPath != null && !jarsPath.endsWith(File.separator)) {
            jarsPath += File.separator;
        }
        File base = null;
        // jarsPath must be an existing directory when given. Otherwise base.list returns null.
        if (jarsPath != null) {
            base = new File(jarsPath);
        }
        for (Entry<String, FileInfo> entry : allSparkJars.entrySet()) {
            FileInfo fi = entry.getValue();
            final String oriPath = fi.filePath;
            final String name = fi.name;
            final boolean overWrite = fi.needOverWrite;
            if (jarsPath != null) {
                // With jarsPath set, the entry acts as a rule, and every local file it matches is
                // uploaded under its own name. For example, the rule
                // "regex:com.valdarex.tempo.mine.a-*.jar" uploads
                // "com.valdarex.tempo.mine.a-1.0.jar" as hdfsPath plus that name.
                String[] jarsName = base.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return fi.match(name);
                    }
                });
                if (jarsName.length > 0) {
                    for (String jarName : jarsName) {
                        uploadFile(jarsPath + jarName, hdfsPath + jarName, overWrite, fs);
                    }
                } else {
                    // A rule that matches nothing is only logged. No counter changes.
                    LOGGER.error("File not found: " + name);
                }
            } else {
                // Without jarsPath, the entry is a concrete file, uploaded from its recorded path
                // under its name.
                uploadFile(oriPath, hdfsPath + name, overWrite, fs);
            }
        }
    }

    /**
     * A missing source is only logged and is left out of all three counters. An upload counts as
     * uploaded when overwrite is set or when HdfsUtil reports "true" in logs[1], and as ignored
     * otherwise.
     */
    private void uploadFile(String source, String target, boolean overWrite, FileSystem fs)
            throws IOException {
        File file = new File(source);
        if (file.exists()) {
            String[] logs = HdfsUtil.uploadFileOrDirToHdfs(source, target, overWrite, fs);
            if (overWrite || logs[1].equals("true")) {
                upLoaded++;
            } else {
                ignored++;
            }
            logInfo.append(logs[0]);
            // The upload is verified by listing the target, which must give exactly one entry of
            // the same non-zero length. For example, local 1024 with HDFS 1024 passes. Local 0
            // with HDFS 0 is counted in zeros, because an empty HDFS file is treated as a failure.
            List<Map<String, Object>> files = HdfsUtil.listFiles(target, false);
            if (files.size() == 1) {
                Map<String, Object> hfile = files.get(0);
                long hLength = (long) hfile.get("length");
                long lLength = file.length();
                if (lLength == hLength && hLength != 0) {
                    logInfo.append(" 文件大小: " + lLength + "，创建时间: " + hfile.get("createTime"));
                } else {
                    logInfo.append(" <文件异常> 本地文件大小: " + lLength + ", HDFS文件大小: " + hLength);
                    zeros++;
                }
            } else {
                logInfo.append(" <文件异常>: " + files.size());
                zeros++;
            }
            logInfo.append("\n");
        } else {
            LOGGER.error(new StringBuilder().append("File \"")
                    .append(source).append("\"").append(" not exists!")
                    .toString());
        }
    }

    /**
     * Returns the accumulated log, or an empty string if load never succeeded.
     */
    public String readLogInfo() {
        if (logInfo != null) {
            return logInfo.toString();
        }
        return "";
    }

    /**
     * 将sparkJarsPath路径下所有文件路径保存到Map中
     *
     * @param sparkJarsPath
     * @param namePrefix
     * @param overWriteSign
     * @return
     * @throws IOException
     * @throws Exception
     */
    private Map<String, FileInfo> extractJarsToFilesMap(String sparkJarsPath,
                                                        String namePrefix, boolean overWriteSign, Map<String, FileInfo> excludFileList)
            throws IOException, Exception {
        // Builds a map keyed by file name, so two directories that hold the same name would
        // collide only if their maps were merged. Only regular files directly in the directory are
        // taken, with no recursion, and the ".jar" test is applied to the canonical path. A
        // missing path or a non-directory throws MineException.
        Map<String, FileInfo> allJarsPathMap = new HashMap<>();
        File sparkPath = new File(sparkJarsPath);
        if (sparkPath.exists() && sparkPath.isDirectory()) {
            File[] files = sparkPath.listFiles();
            if (files != null) {
                for (File file : files) {
                    String path = file.getCanonicalPath();
                    if (!file.isDirectory()) {
                        String fileName = file.getName();
                        // The caller's exclusions and the global exclude rules are both applied
                        // before the ".jar" and prefix tests.
                        boolean needed = isNeeded(excludFileList, fileName);
                        if (needed && path.endsWith(".jar")) {
                            if (namePrefix == null) {
                                allJarsPathMap.put(fileName, new FileInfo(path, fileName, overWriteSign));
                            } else if (fileName.startsWith(namePrefix)) {
                                allJarsPathMap.put(fileName,
                                        new FileInfo(path, fileName, overWriteSign));
                            }
                        }
                    }
                }
            }
        } else {
            throw new MineException(sparkPath + "is empty!");
        }

        return allJarsPathMap;
    }

    /**
     * Global exclude rules take priority: an exact key hit or any rule match returns false,
     * whatever excludFileList holds. Otherwise the result is false only when excludFileList
     * contains fileName exactly. For example, the exclude entry "regex:foo-*.jar" rejects
     * "foo-1.2.jar".
     */
    public boolean isNeeded(Map<String, FileInfo> excludFileList, String fileName) {
        boolean needed = true;
        if (excludFileList != null && excludFileList.get(fileName) != null) {
            needed = false;
        }
        // The map keys are the raw cfg text, including any "regex:" prefix, so this lookup catches
        // only plain names. Patterns are caught by the loop below.
        if (allExcludeMineJars.get(fileName) != null) {
            return false;
        } else {
            for (FileInfo fi : allExcludeMineJars.values()) {
                if (fi.match(fileName)) {
                    return false;
                }
            }
        }
        return needed;
    }

    /**
     * Has two roles. As a concrete jar it has a real path, a name and an overwrite flag. As a cfg
     * rule, path and name hold the rule text, optionally compiled to a regex.
     */
    static class FileInfo {

        String filePath;
        String name;
        boolean needOverWrite;

        // support regex pattern.
        private boolean isRegex;
        private String regex;

        /**
         * A concrete file. isRegex stays false, so match compares names exactly.
         */
        public FileInfo(String filePath, String name, boolean needOverWrite) {
            this.filePath = filePath;
            this.name = name;
            this.needOverWrite = needOverWrite;
        }

        /**
         * A rule from the cfg file. Rules are always marked for overwrite.
         */
        public FileInfo(String name) {
            if (name.startsWith("regex:")) {
                name = name.substring(6);
                isRegex = true;
                // A "regex:" entry becomes a pattern by escaping every dot and turning each "*"
                // into ".*". For example, "regex:com.valdarex.tempo.mine.a-*.jar" yields
                // "com\.valdarex\.tempo\.mine\.a-.*\.jar". Other regex characters pass through
                // unchanged, and filePath and name keep the text without the prefix.
                regex = name.replaceAll("\\.", "\\\\.").replace("*", ".*");
            }
            filePath = name;
            this.name = name;
            needOverWrite = true;
        }

        public void matchFiles(String parent) {
        }

        /**
         * Null never matches. In both modes the name must also end with ".jar". String.matches
         * requires the whole name to match the pattern, not just a part of it.
         */
        public boolean match(String file) {
            return (file == null) ? false : ((isRegex ? file.matches(regex)
                    : name.equals(file)) && file.endsWith(".jar"));
        }

    }

    /**
     * 将上传的Hadoop配置文件部署到本地
     *
     * @throws IllegalHadoopConfigFileName
     * @throws IOException
     */
    public void installHadoopClientByFile(String fileName, byte[] iStream)
            throws IllegalHadoopConfigFileName, IOException {
        // The name is validated before anything is written, so a rejected upload leaves no partial
        // files behind.
        if (!ALLHADOOPSITEFILES.contains(fileName)) {
            throw new IllegalHadoopConfigFileName(fileName);
        }

        // The classes home is joined without a separator, so getClasspathClassesHome must end with
        // one.
        String webClassesHome = MinePathConstantsUtils.getClasspathClassesHome();
        String fLibPath = webClassesHome + fileName;
        // Hive and HBase site files go to the Spark conf folder and the classes folder. The three
        // Hadoop site files go to the classes folder and the Hadoop conf folder.
        if (fileName.equals(HIVE_SITE_XML_FILE_NAME) || HBASE_SITE_XML_FILE_NAME.equals(fileName)) {
            // 拷贝hive-site.xml/hbase-site.xml到$SPARK_HOME/conf
            String sparkHomeConf = MinePathConstantsUtils.getSparkHomeConf();

            deployFileToConf(fileName, iStream, sparkHomeConf);
            // 拷贝到classes目录
            deployFile(iStream, fLibPath);
        } else {
            // 拷贝到classes目录
            deployFile(iStream, fLibPath);
            // deploy generic site files.
            String hadoopConf = MinePathConstantsUtils.getHadoopHomeConf();
            deployFileToConf(fileName, iStream, hadoopConf);
        }

        //更新HdfsUtil.conf
        HdfsUtil.conf = new Configuration();
        //更新spark-defaults.conf
        if (fileName.equals(HADOOP_CORE_SITE_XML_FILE_NAME)) {
            String fs = HdfsUtil.getFsdefaultFS();
            SparkDefaultsConf sparkProps = new SparkDefaultsConf();
            if (sparkProps.containsKey("spark.yarn.jars")) {
                String newPath = "";
                String value = sparkProps.getItem("spark.yarn.jars");
                Pattern pattern = Pattern.compile("^(hdfs\\:\\/\\/[\\w\\.\\-]+(?:\\:\\d+)?/)(.*)");
                Matcher matcher = pattern.matcher(value);
                String filePath = null;
                if (matcher.find()) {
                    filePath = matcher.group(2);
                }
                if (filePath != null) {
                    newPath += fs + "/" + filePath;
                    sparkProps.updateItem("spark.yarn.jars", newPath);
                    sparkProps.save();
                }
            }
        }
    }

    /**
     * Adds a trailing separator to the conf folder if missing, then writes the bytes there under
     * fileName.
     */
    private void deployFileToConf(String fileName, byte[] iStream,
                                  String conf) throws IOException {
        if (!conf.endsWith(File.separator)) {
            conf += File.separator;
        }
        String fPathSparkHome = conf + fileName;
        deployFile(iStream, fPathSparkHome);
    }

    /**
     * Result of one HDFS check. isFail is true when the check failed, and logs holds the command
     * output or error text.
     */
    public class VerifyResult {

        String name;
        boolean isFail;
        String logs;

        public VerifyResult(String name, boolean isFail, String logs) {
            super();
            this.name = name;
            this.isFail = isFail;
            this.logs = logs;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isFail() {
            return isFail;
        }

        public void setFail(boolean isFail) {
            this.isFail = isFail;
        }

        public String getLogs() {
            return logs;
        }

        public void setLogs(String logs) {
            this.logs = logs;
        }

    }

    /**
     * Runs both HDFS checks and keys their results by check name, "lsroot" and "copyString".
     */
    public Map<String, VerifyResult> verifySiteConfig() throws IOException,
            InterruptedException {
        Map<String, VerifyResult> vr = new HashMap<>();
        VerifyResult vrR = verifyHdfsLs();
        vr.put(vrR.name, vrR);

        VerifyResult verifyReslutCS = verifyCopyStringToHdfs();
        vr.put(verifyReslutCS.name, verifyReslutCS);

        return vr;
    }

    public VerifyResult verifyCopyStringToHdfs() {
        boolean cPFailed = false;
        String errorInfo = "";
        String hdfsFilePath = MinePathConstantsUtils.getSparkYarnJars(true).replace("*", "")
                + "deploy_test.test";
        String strToWrite = "deploy_test" + System.currentTimeMillis();
        try {
            LOGGER.info("Tempo-mine-verifyCopyStringToHdfs" + strToWrite);
            HdfsUtil.copyString(strToWrite, hdfsFilePath);
            String contentReaded = HdfsUtil.readContent(hdfsFilePath, "utf-8");
            if (!contentReaded.equals(strToWrite)) {
                errorInfo = "write:\"" + strToWrite + "\",but readed:\"" + contentReaded + "\"";
                cPFailed = true;
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            StringWriter sw = new StringWriter();
            PrintWriter p = new PrintWriter(sw);
            e.printStackTrace(p);
            p.close();
            errorInfo = sw.toString();

            cPFailed = true;
        }
        VerifyResult verifyReslutCS = new VerifyResult("copyString", cPFailed,
                "copy \"" + strToWrite + "\" to \"" + hdfsFilePath + "\"" + ";" + errorInfo);
        return verifyReslutCS;
    }

    /**
     * Runs "hadoop fs -ls /" with the environment the hadoop command needs. A non-zero exit code
     * marks the check as failed.
     */
    private VerifyResult verifyHdfsLs() throws IOException, InterruptedException {
        List<String> cmds = new ArrayList<>();
        cmds.add(MinePathConstantsUtils.getHadoopHomeBin() + File.separator
                + (OsUtils.isWindows() ? "hadoop.cmd" : "hadoop"));
        cmds.add("fs");
        cmds.add("-ls");
        cmds.add("/");
        LOGGER.info("Tempo-mine-verifyHdfsLs:" + ListUtils.join(" ", cmds));
        ProcessBuilder pb = new ProcessBuilder(cmds);
        // 设置hadoop命令所需的环境变量
        Map<String, String> env = pb.environment();
        MinePathConstantsUtils.setHadoopCmdEnv(env);

        Process process = pb.start();
        YarnLogger yarnLogger = new YarnLogger("fs-ls-test-"
                + System.currentTimeMillis(), process, null);
        yarnLogger.startOutPut();
        // Output is drained by YarnLogger before waitFor, so the child process does not block on a
        // full output pipe.
        process.waitFor();

        boolean isFail = false;
        if (process.exitValue() != 0) {
            isFail = true;
        }
        // The process has already exited here. The log is read afterwards from YarnLogger, not
        // from the process.
        process.destroy();

        String lsLogs = yarnLogger.getLogsContent("UTF-8");
        VerifyResult verifyReslut = new VerifyResult("lsroot", isFail, lsLogs);
        return verifyReslut;
    }

    /**
     * Replaces the target with the given bytes. An existing regular file is deleted first. The
     * parent folder must exist, or FileOutputStream throws. A close failure is only logged.
     */
    private void deployFile(byte[] iStream, String fPath) throws IOException {
        File fileOut = new File(fPath);
        if (fileOut.exists() && fileOut.isFile()) {
            LOGGER.info("delete file:" + fPath);
            fileOut.delete();
        }
        OutputStream outPut = null;
        try {
            LOGGER.info("copy file to :" + fPath);

            outPut = new FileOutputStream(fileOut);

            outPut.write(iStream);
            outPut.flush();
        } finally {
            if (outPut != null) {
                try {
                    outPut.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Creates the keytab and krb5 config folders, so the later writes into them find their parent
     * folder.
     */
    public void createKerberosSubPath() {
        File file = new File(MinePathConstantsUtils.getKerberosKeytabFilePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        File fileConfig = new File(MinePathConstantsUtils.getKerberosConfigPath());
        if (!fileConfig.exists()) {
            fileConfig.mkdirs();
        }
    }

    /**
     * fileType selects where the bytes go and which property key the returned map carries. A blank
     * type throws RuntimeException. An unknown non-blank type writes nothing and returns an empty
     * map.
     */
    public Map<String, String> installKerberosClientByFile(String fileType, String originalFilename, byte[] bytes) throws IOException {
        Map<String, String> result = new HashMap<>();
        createKerberosSubPath();
        if (StringUtils.isNotBlank(fileType)) {
            if (fileType.equals("krb5Conf")) {
                //1.1 kerberos配置目录/krb5.conf
                String krb5ConfPath = resolveKerberosFilePath(MinePathConstantsUtils.getKerberosConfigPath(), originalFilename);
                //1.2 spark/conf/krb5.conf
                String sparkKrb5Path = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "krb5.conf";
                // The same krb5.conf bytes go both to the Kerberos config folder and to Spark's
                // conf folder.
                deployFile(bytes, krb5ConfPath);
                deployFile(bytes, sparkKrb5Path);
                // The krb5 content is parsed into a map for the HBase Kerberos XML. A
                // DocumentException is only printed, so the path is still returned.
                InputStream in = new ByteArrayInputStream(bytes);
                Map<String, String> krbConf = Krb5ConfigUtils.getKrbConf(in);
                try {
                    updateHbaseConfigXML(krbConf);
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
                result.put("tempo_kerberos_krb5_file_path", krb5ConfPath);

            } else if (fileType.equals("hdfsKeytabPath")) {//hadoop和spark使用同一个
                //2.1 kerberos keytab目录/xxx.keytab
                String hdfsKeytabPath = resolveKerberosFilePath(MinePathConstantsUtils.getKerberosKeytabFilePath(), originalFilename);
                deployFile(bytes, hdfsKeytabPath);
                result.put("tempo_hadoop_kerberos_keytab_file_path", hdfsKeytabPath);
                //2.2 spark_home/conf/spark-defaults.conf spark.yarn.keytab
                Map<String, String> params = new HashMap<>();
                // Spark on YARN gets the principal from the loaded properties and the keytab path
                // in the OS separator form.
                params.put("spark.yarn.principal", LoadProperties.getPro("tempo_hadoop_kerberos_principal"));
                params.put("spark.yarn.keytab", toPathByOS(hdfsKeytabPath));
                updateSparkConfig(params, "update yarn kerberos config");
            } else if (fileType.equals("hiveKeytabPath")) {
                //3.tempo_hive_kerberos_keytab_file_path
                String hiveKeytabPath = resolveKerberosFilePath(MinePathConstantsUtils.getKerberosKeytabFilePath(), originalFilename);
                //3.1 spark/conf/tempo-hive-storage-handler.keytab
                String sparkHiveKeytabPath = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "tempo-hive-storage-handler.keytab";
                deployFile(bytes, hiveKeytabPath);
                deployFile(bytes, sparkHiveKeytabPath);
                result.put("tempo_hive_kerberos_keytab_file_path", hiveKeytabPath);

            } else if (fileType.equals("yarnKeytabPath")) {
                //4.tempo_yarn_kerberos_keytab_file_path
                String yarnKeytabPath = resolveKerberosFilePath(MinePathConstantsUtils.getKerberosKeytabFilePath(), originalFilename);
                deployFile(bytes, yarnKeytabPath);
                result.put("tempo_yarn_kerberos_keytab_file_path", yarnKeytabPath);
            } else if (fileType.equals("hbaseKeytabPath")) {

                //5.tempo_hbase_kerberos_keytab_file_path
                String hbaseKeytabPath = resolveKerberosFilePath(MinePathConstantsUtils.getKerberosKeytabFilePath(), originalFilename);
                //5.1 spark/conf/tempo-hbase-storage-handler.keytab
                String sparkHbaseKeytabPath = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "tempo-hbase-storage-handler.keytab";
                deployFile(bytes, hbaseKeytabPath);
                deployFile(bytes, sparkHbaseKeytabPath);
                result.put("tempo_hbase_kerberos_keytab_file_path", hbaseKeytabPath);
            }
        } else {
            throw new RuntimeException("不能识别的文件类型：" + fileType);
        }
        return result;
    }

    /**
     * Rejects names that resolve outside baseDir after canonicalisation, such as "../x.keytab",
     * and names that resolve to baseDir itself, such as ".". The returned path is baseDir plus "/"
     * plus the name as given, not the canonical form.
     */
    private String resolveKerberosFilePath(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IOException("非法文件名：" + fileName);
        }
        return baseDir + "/" + fileName;
    }

    /**
     * 更新spark-defaults.conf
     * @param params
     * @param comment
     */
    public void updateSparkConfig(Map<String, String> params, String comment) {
        // Loads the whole file as Properties, merges params over it and stores it again.
        // Properties.store writes its own comment and timestamp header and drops the file's
        // original comments and ordering. Nothing happens if the file is missing, and errors are
        // only logged.
        String path = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "spark-defaults.conf";
        File file = new File(path);
        if (file.exists()) {
            Properties pro = new Properties();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                pro.load(in);
                // The input is closed before the same file is reopened for writing, which
                // truncates it.
                in.close();
                pro.putAll(params);
                out = new FileOutputStream(file);
                //第二个参数是注释信息
                pro.store(out, comment);
                out.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * 更新spark/conf下的tempo-kerberos-config-site.xml.
     *
     * @param mineParamConfig
     * @throws DocumentException
     */
    public void updateHbaseConfigXML(Map<String, String> mineParamConfig) throws DocumentException {
        // A null or empty map leaves the XML file untouched.
        if (MapUtils.isEmpty(mineParamConfig)) {
            return;
        }
        String xmlPath = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "tempo-kerberos-config-site.xml";
        File file = new File(xmlPath);

        Document doc = null;
        if (file.exists()) {
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            try {
                // External entities and external DTD loading are turned off before parsing. If the
                // parser rejects a feature, that is only logged and parsing goes on.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                LOGGER.error(e.getMessage(), e);
            }
            doc = reader.read(file);
            Element root = doc.getRootElement();
            // An empty document has no root, so a configuration element is added for the
            // properties.
            if (root == null) {
                root = doc.addElement("configuration");
            }
            Set<String> set = mineParamConfig.keySet();
            for (String key : set) {
                createOrUpdateKrbConfPro(root, key, mineParamConfig.get(key));
            }
        } else {
            // A missing file gets a new document with a configuration root. Each key becomes a
            // property element.
            try {
                doc = DocumentHelper.createDocument();
                file.createNewFile();
                Element configuration = doc.addElement("configuration");
                Set<String> set = mineParamConfig.keySet();
                for (String key : set) {
                    createOrUpdateKrbConfPro(configuration, key, mineParamConfig.get(key));
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        XMLWriter writer = null;
        FileWriter fw = null;
        try {
            // The whole document is written back in pretty-print form, replacing the file's
            // content.
            fw = new FileWriter(file);
            writer = new XMLWriter(fw, OutputFormat.createPrettyPrint());
            writer.write(doc);
        } catch (IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Updates the first property whose name text equals key. Otherwise it appends a new property
     * with name and value elements. A property without a name or value child is skipped. For
     * example, with key "k" and no existing "k" property, a new property with name "k" is added.
     */
    private void createOrUpdateKrbConfPro(Element configuration, String key,
                                          String value) {
        List<Element> eles = configuration.elements("property");
        if (eles != null && eles.size() > 0) {
            boolean find = false;
            for (Element element : eles) {
                Element nameEle = element.element("name");
                Element valueEle = element.element("value");
                if (nameEle != null && valueEle != null) {
                    String namePro = nameEle.getText();
                    if (key.equals(namePro)) {
                        valueEle.setText(value);
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                Element proEle = configuration.addElement("property");
                Element nameEle = proEle.addElement("name");
                nameEle.setText(key);
                Element valueEle = proEle.addElement("value");
                valueEle.setText(value);
            }
        } else {
            Element proEle = configuration.addElement("property");
            Element nameEle = proEle.addElement("name");
            nameEle.setText(key);
            Element valueEle = proEle.addElement("value");
            valueEle.setText(value);
        }
    }

    //windows下地址分割符为 \\
    public String toPathByOS(String path) {
        // On Windows each "/" becomes a backslash, written "\\\\" because it is a regex
        // replacement. For example, "C:/a/b.keytab" becomes "C:\a\b.keytab". Blank input is
        // returned unchanged.
        if (StringUtils.isNotBlank(path)) {
            if (OsUtils.isWindows()) path = path.replaceAll("/", "\\\\");
        }
        return path;
    }

    // 每一个jar包更新任务
    private void copyFileToSparkJars(Entry<String, FileInfo> entry, String webServerLibPath) throws IOException {
        // Uses the static Spark jar folders. Both must exist, or list returns null. Every jar that
        // the rule matches is deleted from both folders before the web lib copies are made.
        FileInfo fi = entry.getValue();
        File webFile = new File(webServerLibPath);

        File sparkJarFile = new File(sparkJarsPath);

        File sparkTempoJarFile = new File(sparkTempoJarsPath);

        String[] jarNames = null;

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return fi.match(name);
            }
        };

        // 删除旧包，分别处理sparkJarsPath和sparkTempoJarsPath
        jarNames = sparkJarFile.list(filter);
        for (String name : jarNames) {
            File jarFile = new File(sparkJarFile, name);
            if (jarFile.exists()) {
                jarFile.delete();
            }
        }
        jarNames = sparkTempoJarFile.list(filter);
        for (String name : jarNames) {
            File jarFile = new File(sparkTempoJarFile, name);
            if (jarFile.exists()) {
                jarFile.delete();
            }
        }

        // 拷贝jar包到spark/jars中
        jarNames = webFile.list(filter);
        // Each match is copied into the tempo jars folder. It also goes into Spark's own jars
        // folder when any sparkjars rule matches it, and a name that matches several such rules is
        // copied once for each.
        for (String name : jarNames) {
            File fileInSparkTempoJars = new File(sparkTempoJarsPath, name);

            File fileInWebLib = new File(webServerLibPath, name);
            copyLocalJar(fileInWebLib, fileInSparkTempoJars);

            for (FileInfo finfo : allOtherSparkJars.values()) {
                if (finfo.match(name)) {
                    copyLocalJar(fileInWebLib, new File(sparkJarsPath, name));
                }
            }

        }
    }

    /**
     * Copies bytes and overwrites the target. A success adds to upLoaded. A failure or a missing
     * source is logged in logInfo but does not touch zeros.
     */
    public void copyLocalJar(File source, File target) {
        FileOutputStream out = null;
        FileInputStream in = null;
        if (source.exists()) {
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(target);
                IOUtils.copy(in, out);
                // Counted only after the copy finishes without an IOException.
                upLoaded++;
                logInfo.append("拷贝：" + source.getAbsolutePath() + ",至：" + target.getAbsolutePath() + "成功；");
                logInfo.append("源大小：" + source.length() + "，目标大小：" + target.length() + "，最后修改时间："
                        + DateUtils.format(new Date(target.lastModified()), "yyyy-MM-dd HH:mm:ss") + "; \n");
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                logInfo.append("拷贝：" + source.getAbsolutePath() + ",至：" + target.getAbsolutePath() + "失败，异常：" + e.getMessage() + "；\n");
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        } else {
            LOGGER.error("Tempo-mine-" + source.getAbsolutePath() + "不存在！");
            logInfo.append(new StringBuilder().append("拷贝：")
                    .append(source.getAbsolutePath()).append(",至：")
                    .append(target.getAbsolutePath()).append("失败，异常：")
                    .append(source.getAbsolutePath()).append("不存在！")
                    .append("；\n").toString());
        }
    }

    public int getUpLoaded() {
        return upLoaded;
    }

    public int getIgnored() {
        return ignored;
    }

    //禁用spark-defaults.conf中的kerberos配置
    public void disableSparkConfigKerberos() {
        String path = MinePathConstantsUtils.getSpark_home() + File.separator + "conf" + File.separator + "spark-defaults.conf";
        File file = new File(path);
        if (file.exists()) {
            Properties pro = new Properties();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                pro.load(in);
                in.close();
                // Removes exactly the two keys that installKerberosClientByFile sets for
                // hdfsKeytabPath. The file is rewritten by Properties.store, as in
                // updateSparkConfig.
                pro.remove("spark.yarn.keytab");
                pro.remove("spark.yarn.principal");
                out = new FileOutputStream(file);
                //第二个参数是注释信息
                pro.store(out, "disable Kerberos config");
                out.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }

        }
    }
}
