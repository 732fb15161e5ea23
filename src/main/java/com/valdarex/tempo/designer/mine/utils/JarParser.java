/*
 * Turns a plugin jar into a flat map of its settings, and reads single resources back out of
 * published jars. parse unpacks the jar via ZipFileUtil into a folder beside it and reads
 * META-INF/resources/plugin_config.xml through pareseConfigXml. interpret then swaps ${key}
 * placeholders in name and remark for values from the node's _zh_CN properties file in the same
 * folder. The map is built once and edited in place, so interpret must run after pareseConfigXml
 * has filled nodeId. readJarFileBytes reads from the classpath lib folder, using the same prefixed
 * jar name that JarPubliser writes, and the remaining helpers encode text and read streams into
 * byte arrays.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.ZipFileUtil;
import com.valdarex.tempo.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.xml.sax.SAXException;

/**
 * A tool to parse a jar file content
 */
public class JarParser {

    private static Logger logger = Logger.getLogger(JarParser.class);
    
    /**
     * Captures the key inside a ${...} placeholder, allowing only letters, digits, underscores and
     * dots: in "${plugin.title}" group 1 is "plugin.title", while "${a-b}" does not match and is
     * left as written.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\$\\{([\\w\\.]+)\\}");


    /**
     * 解析jar文件，参数为jar文件绝对路径
     * 
     * @param path
     *            jar文件绝对路径
     * @return 解析后的结果
     * @throws IOException
     *             jar文件操作忙时抛出
     * @throws DocumentException
     *             jar文件压缩包中的配置xml内容解析异常时抛出
     */
    public static Map<String, String> parse(String path) throws IOException,
        DocumentException {

        // Drops the last four characters, which is the length of ".jar". So "/a/b/x.jar" unzips
        // into "/a/b/x/". A path without that suffix loses other characters instead.
        String dir = path.substring(0, path.length() - 4) + File.separator;

        // Must run before the files below are opened, since both plugin_config.xml and the
        // properties file are read from this folder rather than from inside the jar.
        ZipFileUtil.unzipFile(path, dir);
        logger.info("Jar unzip dir: " + dir);
        // Shared root for the config file and the properties file; it is also returned under
        // baseResPath so callers can find the unpacked resources.
        String baseResPath = dir + "META-INF" + File.separator + "resources";
        File baseResDir = new File(baseResPath);


        // resolve plugin_config.xml
        File config = new File(baseResDir, "plugin_config.xml");
        if(!config.exists()){
        }

        // A missing config file makes FileInputStream throw FileNotFoundException here, which
        // leaves parse through its IOException clause.
        Map<String, String> entity  = pareseConfigXml(config);
        
        // Rewrites name and remark inside the same map, and needs the nodeId entry that
        // pareseConfigXml has just stored.
        interpret(entity, baseResPath);

        entity.put("baseResPath", baseResPath);

        return entity;
    }
    
    /**
     * 对解析后的内容进行一定的适配，处理配置文件中使用了如${xxxx}这样的占位符的内容，直接就解析成实际对应
     * properties中的值
     * 
     * @param entity
     *            解析后内容
     * @param baseResPath
     *            资源文件解压后位置
     */
    public static void interpret(Map<String, String> entity, String baseResPath) throws FileNotFoundException, IOException{

        // Comes from the id element of plugin_config.xml; if that element is absent, string
        // concatenation below makes the file name "null_zh_CN.properties".
        String id = entity.get("nodeId");

        // resolve properties files
        String propName = id + "_zh_CN.properties";
        // File.getName keeps only the part after the last separator, so an id such as "../x" gives
        // "x_zh_CN.properties" and fails this comparison, keeping the lookup inside baseResPath.
        if (!new File(propName).getName().equals(propName)) {
            throw new IOException("Invalid node id: " + id);
        }
        // Only the zh_CN file is read; if it is missing, FileInputStream throws
        // FileNotFoundException to the caller.
        File reslangProp = new File(baseResPath, propName);
        Properties prop = new Properties();
        InputStream propIn = new FileInputStream(reslangProp);
        try {
            prop.load(propIn);
        } finally {
            // Closed in finally so the handle is released even when loading fails on a malformed
            // file.
            propIn.close();
        }

        // -----name,remark
        replaceWithProp("name", entity, prop);
        // name and remark are the only entries resolved; type, entry, image and the rest keep any
        // ${...} text as written.
        replaceWithProp("remark", entity, prop);

    }
    
    private static void replaceWithProp(String key, Map<String, String> entity, Properties prop){
        String name = entity.get(key);        
        // A null value (no such element in the config) stays null. Only the first
        // placeholder is read, and it replaces the whole value, so "${a} text" becomes just the
        // property a. A key missing from the properties stores null.
        if (name == null) {
            return;
        }
        Matcher m = KEY_PATTERN.matcher(name);
        if(m.find()) {
            // For a value "${node.desc}", k is "node.desc", and the entry becomes whatever the
            // properties file maps that key to.
            String k = m.group(1);
            entity.put(key, prop.getProperty(k));
        }
    }
    
    /**
     * 解析plugin_config.xml文件中的内容
     * 
     * @param config
     *            plugin_config.xml文件
     * @return 解析后对象内容
     * @throws FileNotFoundException
     *             plugin_config.xml文件不存在时抛出
     * @throws DocumentException
     *             plugin_config.xml文件解析过程出现异常时抛出
     */
    public static Map<String, String> pareseConfigXml(File config) throws FileNotFoundException, DocumentException{
        
        // The whole file is read into a string first, so the SAXReader below parses an in-memory
        // reader rather than the file.
        InputStream in = new FileInputStream(config);
        String text = IOUtils.readStream(in);
        // external entities and DTDs are not loaded
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Wraps the SAX failure so callers only have to handle the declared DocumentException.
            throw new DocumentException(e.getMessage(), e);
        }
        Document doc = reader.read(new StringReader(text));
        Element root = doc.getRootElement();
        // dom4j's elementText gives null for a missing child and the untrimmed text otherwise, so
        // absent elements become null map values.
        String id = root.elementText("id");
        String type = root.elementText("type");
        String category = root.elementText("category");
        String image = root.elementText("image");
        String entry = root.elementText("entry");
        String name = root.elementText("name");
        String description = root.elementText("description");
        String lang = root.elementText("lang");

        Map<String, String> entity = new HashMap<String, String>();
        // Several keys are renamed here: id becomes nodeId, category becomes subType and
        // description becomes remark. interpret and parse rely on nodeId, name and remark.
        entity.put("nodeId", id);
        entity.put("type", type);
        entity.put("subType", category);
        entity.put("image", image);
        entity.put("entry", entry);
        entity.put("name", name);
        entity.put("remark", description);
        // lang is the only entry given a default, "unknow", when its element is missing.
        entity.put("lang", lang == null ? "unknow" : lang);

        return entity;
   
    }


    /**
     * Base64-encodes the UTF-8 bytes and then URL-encodes the result, so "ab" becomes "YWI=" and
     * then "YWI%3D"; decodeURI reverses both steps. A null input throws NullPointerException at
     * getBytes.
     */
    public static String encodeURI(String v) {
        String value = v;
        try {
            value = Base64.encodeBase64String(v.getBytes("utf-8"));
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return value;
    }


    public static String decodeURI(String v) {
        String value = v;
        try {
            // URL decoding runs only when a % is present, so both "YWI%3D" and a bare "YWI="
            // decode to "ab".
            if (v != null && v.indexOf("%") > -1)
                value = URLDecoder.decode(v, "utf-8");
            byte[] bytes = Base64.decodeBase64(value);
            value = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the whole file into memory; bytes is assigned only after the loop ends, so any
     * IOException leaves it null and callers must check for null.
     */
    public static byte[] readFully(File file) {
        InputStream in = null;
        byte[] bytes = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            } // while

            bytes = out.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }


    /**
     * Reads until end of stream and leaves the stream open; closing it is the caller's job, as
     * readJarFileBytes does in its finally block.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        byte[] bytes = null;
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        } // while

        bytes = out.toByteArray();
        return bytes;
    }

    /**
     * Returns the bytes of one resource under META-INF/resources in a published user-defined jar,
     * or null when the jar is absent, the path is rejected or any step fails, since every
     * exception is caught and logged.
     */
    public static byte[] readJarFileBytes(String nodeId, String path) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        InputStream in = null;
        byte[] bytes = null;
        try {

            // This throw is caught by the catch below, so a path containing .. gives the caller
            // null rather than an exception.
            if(path.contains(".."))
                throw new RuntimeException(
                    "File path maybe get out of control, it's forbid to visit parent path.");

            // Same folder and jar name pattern that JarPubliser.publish copies jars into, so this
            // reads back what publish wrote.
            String clib = MinePathConstantsUtils.getClasspathLibHome();

            String jarName = "com.valdarex.tempo.mine.cloud.userdefined." + nodeId + ".jar";
            // Same single-segment check as in interpret: a node id containing a separator changes
            // getName and is rejected.
            if (!new File(jarName).getName().equals(jarName))
                throw new RuntimeException("Invalid node id: " + nodeId);

            File localJar = new File(clib, jarName);

            if(localJar.exists()) {

                // For path "/img/a.png" this yields
                // "jar:file:.../com.valdarex.tempo.mine.cloud.userdefined.<nodeId>.jar!/META-INF/resources/img/a.png".
                String jarFile =
                    "jar:" + localJar.toURI().toString() + "!/META-INF/resources" + path;

                Resource[] createResources = resolver.getResources(jarFile);
                // If the requested entry is not in the jar, opening the resource throws, and the
                // catch below turns that into a null result.
                Resource res = createResources[0];
                in = res.getInputStream();
                bytes = readFully(in);

            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return bytes;
    }


}
