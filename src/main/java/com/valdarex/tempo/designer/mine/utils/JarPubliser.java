/*
 * Publishes and withdraws a user-defined algorithm jar that is held as bytes in a
 * UserDefinedModel. publish writes the bytes to a temp file and copies it into the classpath lib
 * folder. Under a yarn execution mode it also copies the jar to the HDFS jar folder and the local
 * Spark jars folder, then reloads the message bundle and the plugin scan from the lib copy. resind
 * reverses this, overwriting the lib copy with the bundled empty.jar. notifyPublish and
 * notifyResind either broadcast the command over the redis cache or run it in this process, and
 * every location uses the name built by jarFileName.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.i18n.support.TempoReloadableResourceBundleMessageSource;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.plugin.PluginInit;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * 发布自定义算法jar包
 */
public class JarPubliser {

    private static final Logger LOGGER = Logger.getLogger(JarPubliser.class);

    /**
     * Prefix of every published jar name; JarParser.readJarFileBytes builds the same name to read
     * resources back.
     */
    public static final String  USER_DEFIEND_PREFIX = "com.valdarex.tempo.mine.cloud.userdefined.";
    /**
     * Command words sent with the model id, as "publish:<id>" or "resind:<id>", on the redis
     * channel.
     */
    public static final String	CMD_PUBLISH	= "publish";
    public static final String	CMD_RESIND	= "resind";

    /**
     * 具体进行发布动作的方法
     * @param model 自定义算法
     */
    public static void publish(UserDefinedModel model) throws Exception {
        // Validated before anything is written, so a bad node id throws IllegalArgumentException
        // and no file is created.
        String jarName = jarFileName(model);
        File file = null;
        try {
            // createTempFile creates an empty file; it is removed here and then recreated by the
            // stream below with the model's bytes.
            file = File.createTempFile(USER_DEFIEND_PREFIX + model.getNodeId(), ".jar");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(model.getFile());
            } finally {
                out.close();
            }

            String clib = MinePathConstantsUtils.getClasspathLibHome();

            File localJar = new File(clib, jarName);

            // commons-io copyFile overwrites an existing jar of the same name; false means the
            // copy gets a fresh modification time instead of the temp file's.
            FileUtils.copyFile(file, localJar, false);

            LOGGER.info("发布jar到：" + localJar.getAbsolutePath());


            // 云环境为hdfs
            if (StringUtils.containsIgnoreCase(MinePathConstantsUtils.getExecute_way(), "yarn")) {

                String parent = MinePathConstantsUtils.getSparkYarnJars(false);
                parent = parent.replace("*", "");
                Path p = new Path(parent, jarName);
                HdfsUtil.uploadFileOrDirToHdfs(file.getAbsolutePath(), p.toString(), true,
                    null);
                LOGGER.info("发布jar到：" + p.toString());

                // 本地环境
                String sparkHome = MinePathConstantsUtils.getSparkHome();
                File sparkJarHome = new File(sparkHome, "jars");

                // The Spark folder copy is skipped when no Spark home is set or its jars folder
                // does not exist; the HDFS upload above still happens.
                if(StringUtils.isNotBlank(sparkHome) && sparkJarHome.exists()) {

                    File sparkJarFile = new File(sparkJarHome, jarName);

                    FileUtils.copyFile(file, sparkJarFile, false);

                    LOGGER.info("发布jar到：" + sparkJarFile.getAbsolutePath());
                }

            } else {
                LOGGER.info("未发现云环境");
            }

            // refresh resource bundle
            TempoReloadableResourceBundleMessageSource messageSource = (TempoReloadableResourceBundleMessageSource) MupBeanUtils.getBean("messageSource");
            // Both steps use the lib copy's URI, so they must come after the copy; the
            // messageSource bean must be the Tempo reloadable type, or the cast throws.
            messageSource.dynamicLoadResource(localJar.toURI().toString());

            PluginInit.scanUserDefinedJar(localJar.toURI().toString());

        } catch (Exception e) {
            // The failure is printed and rethrown unchanged, and the finally block still removes
            // the temp file whether or not publishing finished.
            e.printStackTrace();
            throw e;
        } finally {

            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * 具体进行取消发布动作的方法
     * @param model 自定义算法
     */
    public static void resind(UserDefinedModel model) throws Exception {

        String name = jarFileName(model);
        String clib = MinePathConstantsUtils.getClasspathLibHome();

        File localJar = new File(clib, name);

        if(localJar.exists()) {
            // Nothing changes this flag, so an existing lib jar goes to the branch that overwrites
            // it with empty.jar, and the log line reports false.
            boolean isDeleted = false;

            LOGGER.info("取消发布jar：" + localJar.getAbsolutePath() + ", 删除结果：" + isDeleted);

            if (!isDeleted) {
                overrideEmptyJar(localJar.getAbsolutePath());

                // deleteOnExit removes the file only when the JVM shuts down, so until then the
                // lib folder holds the empty jar.
                localJar.deleteOnExit();
            }

        }

        if (StringUtils.containsIgnoreCase(MinePathConstantsUtils.getExecute_way(), "yarn")) {

            String parent = MinePathConstantsUtils.getSparkYarnJars(false);
            parent = parent.replace("*", "");
            Path p = new Path(parent, name);

            // Deletes only when present, so withdrawing a jar that was never uploaded raises no
            // error.
            if(HdfsUtil.pathIsExist(p.toString())){
                HdfsUtil.deleteFileByDirectory(p.toString());
                LOGGER.info("取消发布jar：" + p.toString());
            }


            String sparkHome = MinePathConstantsUtils.getSparkHome();
            File sparkJarHome = new File(sparkHome, "jars");

            if(StringUtils.isNotBlank(sparkHome) && sparkJarHome.exists()) {

                File sparkJarFile = new File(sparkJarHome, name);

                if(sparkJarFile.exists()) {
                    sparkJarFile.delete();
                }
                LOGGER.info("取消发布jar：" + sparkJarFile.getAbsolutePath());
            }

        }

        // destroy plugin
        PluginInit.removeUserDefinedJar(model.getNodeId());

    }

    /**
     * The name must be a single path segment: a node id such as "a/b" gives getName "b.jar", which
     * differs from the full name and is rejected.
     */
    private static String jarFileName(UserDefinedModel model) {
        String name = USER_DEFIEND_PREFIX + model.getNodeId() + ".jar";
        if (!new File(name).getName().equals(name)) {
            throw new IllegalArgumentException("Invalid node id: " + model.getNodeId());
        }
        return name;
    }

    /**
     * 删除掉的jar，使用一个空的jar覆盖，以标识是已经被删除掉的jar
     * @param path jar绝对路径
     */
    public static void overrideEmptyJar(String path){

        ClassLoader cl = JarPubliser.class.getClassLoader();
        InputStream in = null;
        OutputStream out = null;

        try {

            in = cl.getResourceAsStream("empty.jar");
            // FileOutputStream truncates the existing file, so after the copy loop it holds
            // exactly the bytes of the classpath resource empty.jar.
            out = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            } // while

        } catch (IOException e) {
            // An I/O failure is only printed; the caller gets no signal, and the target may be
            // partly written.
            e.printStackTrace();
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 判断指定的自定义算法jar文件是否已经发布
     * @param model 自定义算法
     * @return 是否已经发布
     */
    public static boolean isPublish(UserDefinedModel model) {
        // Counts a jar as published only if the lib copy exists and its byte length equals the
        // model's byte array; contents are not compared, so a different jar of the same size also
        // returns true.
        String clib = MinePathConstantsUtils.getClasspathLibHome();
        boolean ret = false;
        File localJar = new File(clib, jarFileName(model));
        if(!localJar.exists()){
            LOGGER.debug(String.format("自定义算法[%s]对应的jar不存在", model.getName()));
            return ret;
        }

        long size = localJar.length();

        if (size != model.getFile().length) {
            LOGGER.debug(String.format(
                "自定义算法[%s]对应的jar文件大小不一致: actual %d byte but find %d byte",
                model.getName(), model.getFile().length, size));
            return ret;
        }

        ret = true;

        return ret;
    }

    /**
     * 发布，如果启用了集群，同时要通过redis通知给集群机器，使每台机器都处理同样的动作
     * @param model 自定义算法
     */
    public static void notifyPublish(UserDefinedModel model) throws Exception {

        // With redis as the cache type, this node only broadcasts "publish:<model id>" and does
        // not call publish here; with any other cache type, or none, it publishes locally at once.
        if(SysCacheServiceFacade.getCacheType() != null
            && "redis".equals(SysCacheServiceFacade.getCacheType())) {

            LOGGER.info("broadcast publish informat to notify all nodes");
            SysCacheServiceFacade.publish("USER_DEFINED_ALG_CHANNAL",
                CMD_PUBLISH + ":" + model.getId());
        } else {
            publish(model);
        }
    }

    /**
     * 取消发布，如果启用了集群，同时要通过redis通知给集群机器，使每台机器都处理同样的动作
     * @param model 自定义算法
     */
    public static void notifyResind(UserDefinedModel model) throws Exception {

        // Same split as notifyPublish: it sends "resind:<model id>" over redis, or calls resind
        // directly.
        if(SysCacheServiceFacade.getCacheType() != null
            && "redis".equals(SysCacheServiceFacade.getCacheType())) {

            LOGGER.info("broadcast resind informat to notify all nodes");
            SysCacheServiceFacade.publish("USER_DEFINED_ALG_CHANNAL",
                CMD_RESIND + ":" + model.getId());
        } else {
            resind(model);
        }
    }

}
