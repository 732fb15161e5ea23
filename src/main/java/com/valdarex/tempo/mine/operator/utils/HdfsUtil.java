/*
 * Wraps Hadoop FileSystem calls for listing, reading, writing, copying, renaming, deleting,
 * uploading and downloading paths, most of them calling kerbConfig first so the Kerberos login
 * runs against the shared static conf before a file system is resolved from it. Most methods
 * resolve a FileSystem from the path's scheme through conf, do one operation and close it. Methods
 * taking isDistributed list through the static fileSystem field instead when it is true. Listings
 * turn each FileStatus into a HashMap with keys such as name, text, path and length, and the tree
 * listers recurse to nest children. Names holding EDNSTR are split on it so display names and
 * paths drop the marker and what follows it.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MD5;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.schema.Type;

public class HdfsUtil {
    private static final Logger LOGGER = Logger.getLogger(HdfsUtil.class);
    /**
     * Used by replaceAll as a regular expression, so every match anywhere in a listed path is
     * removed when the text field is built, not only a leading root.
     */
    public static String hdfsPathRoot = "";
    // 文件名中分隔原名与后缀标记的字符串
    static final String EDNSTR = "_fdmerit_";
    /**
     * Shared by most methods that resolve a file system. kerbConfig logs in against it, and
     * getFileSystem sets append and datanode-replacement options on it that stay for every later
     * call.
     */
    public static Configuration conf = new Configuration();

    /**
     * Whether path lies below folder, each qualified on its file system after "." and ".." are
     * resolved; the folder itself is not below.
     */
    public static boolean isBelow(String folder, String path) throws IOException {
        Path folderPath = new Path(folder);
        Path p = new Path(path);
        String folderDir = folderPath.getFileSystem(conf).makeQualified(folderPath).toString();
        // The trailing slash keeps a sibling from matching: with folder /data/a, the path /data/ab
        // qualifies to a string starting with /data/a but not with /data/a/, so it is rejected.
        return p.getFileSystem(conf).makeQualified(p).toString().startsWith(folderDir + "/");
    }

    /**
     * Must hold an open file system before any listing call passes isDistributed as true, as those
     * calls list through it directly.
     */
    static FileSystem fileSystem;

    /**
     * Reads the default file system URI from the same shared conf that the path-based methods
     * resolve against.
     */
    public static String getFsdefaultFS() {
        return conf.get("fs.defaultFS");
    }

    /**
     * Hands the shared conf to KerberosUtil.loginHdfs; any IOException from it reaches the caller
     * before any file system work starts.
     */
    public static void kerbConfig() throws IOException {
        KerberosUtil.loginHdfs(conf);

    }

    /**
     * Lists only the direct children of dirName, files and directories alike, with no recursion.
     * Each map carries name, the full path string, text (that path with hdfsPathRoot matches
     * removed), length and createTime, the modification time formatted as yyyy-MM-dd HH:mm:ss in
     * the JVM's default time zone.
     */
    public static List<Map<String, Object>> listFiles(String dirName, Boolean isDistributed) throws IOException {
        kerbConfig();

        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileStatus[] status;
        // When isDistributed is false, the file system comes from the path's scheme and conf, so a
        // path like file:/tmp lists the local disk.
        if (isDistributed) {
            status = fileSystem.listStatus(path);
        } else {
            FileSystem fs = path.getFileSystem(conf);
            status = fs.listStatus(path);
        }
        // An empty directory yields an empty list, while a path that does not exist makes
        // listStatus throw FileNotFoundException.
        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                String fileName = statu.getPath().getName();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = new Date(statu.getModificationTime());
                String filePath = statu.getPath().toString();
                String fileText = filePath.replaceAll(hdfsPathRoot, "");
                Long fileLength = statu.getLen();
                Map<String, Object> resultDto = new HashMap<String, Object>();
                resultDto.put("name", fileName);
                resultDto.put("text", fileText);
                resultDto.put("path", filePath);
                resultDto.put("length", fileLength);
                resultDto.put("createTime", dateFormat.format(d));
                resultList.add(resultDto);
            }
        }
        return resultList;
    }


    /**
     * Lists the direct children of dirName as models. For each entry it reads a JSON description
     * from modelDescParentPath, then the MD5.get value of the URL-decoded entry name, then
     * modeldesc.txt, and takes name from modelName and text from modelDesc. When reading or
     * parsing fails, name stays the entry name and text keeps what it held at that point. Name,
     * descPath and path are URL-decoded in the result.
     */
    public static List<Map<String, Object>> listTensorFlowModelFiles(String dirName, String modelDescParentPath, Boolean isDistributed) throws IOException {
        kerbConfig();

        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileStatus[] status;
        if (isDistributed) {
            status = fileSystem.listStatus(path);
        } else {
            FileSystem fs = path.getFileSystem(conf);
            status = fs.listStatus(path);
        }
        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                String fileName = statu.getPath().getName();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = new Date(statu.getModificationTime());
                String filePath = statu.getPath().toString();
                String fileText = "";
                // The entry name is URL-decoded before hashing, so an entry listed as a%20b looks
                // up its description under the hash of "a b".
                String modelDescPath = modelDescParentPath + "/" + MD5.get(URLDecoder.decode(fileName, "utf-8")) + "/" + "modeldesc.txt";
                // A read failure is printed and leaves fileText empty, so the entry is still
                // listed.
                try {
                    fileText = readContent(modelDescPath, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any failure here is swallowed after the steps before it took effect: a
                // description with modelName but no modelDesc renames the entry but leaves text
                // holding the raw file content.
                try {
                    JSONObject jsonObj = JSONObject.fromObject(fileText); // 将json字符串转换为json对象
                    fileName = jsonObj.get("modelName").toString();
                    fileText = jsonObj.get("modelDesc").toString();
                } catch (Exception e) {
                }


                Long fileLength = statu.getLen();
                Map<String, Object> resultDto = new HashMap<String, Object>();
                // URLDecoder also turns a plus sign into a space, so a name containing a literal
                // plus is shown with a space.
                resultDto.put("name", URLDecoder.decode(fileName, "utf-8"));
                resultDto.put("text", fileText);
                resultDto.put("descPath", URLDecoder.decode(modelDescPath, "utf-8"));
                resultDto.put("path", URLDecoder.decode(filePath, "utf-8"));
                resultDto.put("length", fileLength);
                resultDto.put("createTime", dateFormat.format(d));
                resultList.add(resultDto);
            }
        }
        return resultList;
    }

    /**
     * This recurses into subdirectories and appends only plain files to the caller's list. A
     * listing IOException is logged and rethrown.
     */
    public static void getStatusFile(String dirName, List<Map<String, Object>> resultList) throws IOException {
        kerbConfig();
        Path path = new Path(dirName);
        // Each level of the recursion resolves its own file system and closes it in finally, on
        // the rethrow path as well.
        FileSystem fs = path.getFileSystem(conf);
        try {
            FileStatus[] status = fs.listStatus(path);
            if (null != status && status.length > 0) {
                for (int i = 0; i < status.length; i++) {
                    FileStatus statu = status[i];
                    // Only files are added; a directory contributes no map of its own, only the
                    // files found below it at any depth.
                    if (statu.isFile()) {
                        String fileName = statu.getPath().getName();
                        String filePath = statu.getPath().toString();
                        String fileText = filePath.replaceAll(hdfsPathRoot, "");
                        Long fileLength = statu.getLen();
                        Map<String, Object> resultDto = new HashMap<String, Object>();
                        resultDto.put("name", fileName);
                        resultDto.put("text", fileText);
                        resultDto.put("path", filePath);
                        resultDto.put("length", fileLength);
                        resultList.add(resultDto);
                    } else {
                        getStatusFile(statu.getPath().toString(), resultList);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            fs.close();
        }

    }

    /**
     * Returns the open stream and leaves it and the file system open; the caller owns the stream
     * and must close it.
     */
    public static InputStream readInputStream(String dirName) throws IOException {
        kerbConfig();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        InputStream hdfsInStream = null;
        hdfsInStream = fs.open(path);
        return hdfsInStream;
    }

    /**
     * Reads the whole file into one array sized from its length; a zero-length file gives an empty
     * array.
     */
    public static byte[] readHDFSFile(String dirName) throws IOException {

        kerbConfig();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FSDataInputStream is = fs.open(path);
        try {
            FileStatus status = fs.getFileStatus(path);
            // The length passes through String and Integer.parseInt, so a file of 2 GiB or more
            // throws NumberFormatException before any byte is read.
            byte[] buffer = new byte[Integer.parseInt(String.valueOf(status.getLen()))];
            // Positional readFully from offset 0 fills the whole buffer or throws if the file ends
            // early.
            is.readFully(0L, buffer);
            return buffer;
        } finally {
            is.close();
        }

    }

    /**
     * Lines are appended with their line breaks dropped, so a file holding a and b on two lines
     * comes back as ab; readContentChangeLine keeps a newline after each line.
     */
    public static String readContent(String dirName, String charsetName) throws IOException {

        kerbConfig();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FSDataInputStream hdfsInStream = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            hdfsInStream = fs.open(path);
            reader = new BufferedReader(new InputStreamReader(hdfsInStream, charsetName));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } finally {
            // Closed innermost first: the reader, then the raw stream, then the file system, each
            // only if it was created.
            if (null != reader) {
                reader.close();
            }
            if (null != hdfsInStream) {
                hdfsInStream.close();
            }
            if (null != fs) {
                fs.close();
            }
        }
        return buffer.toString();
    }

    /**
     * Accepts only names whose text after the last dot is exactly txt or csv, case-sensitive, so
     * data.CSV is rejected. A name without a dot is compared whole, so a file named csv passes.
     */
    private static boolean isNeedFile(String fileName) {
        List<String> acceptTypes = new ArrayList<String>();
        acceptTypes.add("txt");
        acceptTypes.add("csv");
        String suffixName = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (acceptTypes.contains(suffixName)) {
            return true;
        }
        return false;

    }

    /**
     * Uses the same suffix rule as isNeedFile to append a csv or txt class to the base classes;
     * other names keep only the base classes, and a null name gives an empty string.
     */
    private static String getIcon(String fileName) {
        if (fileName == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual ");
        String suffixName = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (suffixName.equals("csv")) {
            sb.append("tempo-ui-icon-file-csv");
        } else if (suffixName.equals("txt")) {
            sb.append("tempo-ui-icon-file-txt");
        }
        return sb.toString();
    }


    /**
     * Builds a tree of directories and txt/csv files below dirName, descending into each directory
     * that does not start with a dot and does not contain EDNSTR. Anything else, including a
     * hidden directory or one whose name holds EDNSTR, is kept only if isNeedFile accepts its
     * name, and is then mapped as a file. Children are always listed with isDistributed false, so
     * only the top level can use the static fileSystem.
     */
    public static List<Map<String, Object>> listFilesByDirectoryFilter(String dirName, Boolean isDistributed)
            throws IOException {


        kerbConfig();
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileSystem fs = null;
        FileStatus[] status;
        if (isDistributed) {
            status = fileSystem.listStatus(path);
        } else {
            fs = path.getFileSystem(conf);
            status = fs.listStatus(path);
        }

        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                String fileName = statu.getPath().getName();
                String filePath = statu.getPath().toString();
                String fileText = filePath.replaceAll(hdfsPathRoot, "");
                Long fileLength = statu.getLen();
                // Directory entries carry no text or length key, unlike file entries.
                if (statu.isDirectory() && fileName.indexOf(EDNSTR) == -1 && !fileName.startsWith(".")) {
                    Map<String, Object> resultDto = new HashMap<String, Object>();
                    resultDto.put("name", fileName);
                    resultDto.put("showName", fileName);
                    resultDto.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-tree-dir-open");
                    resultDto.put("path", filePath);
                    resultDto.put("isForder", "true");
                    resultDto.put("children", listFilesByDirectoryFilter(filePath, false));
                    resultList.add(resultDto);

                } else if (isNeedFile(fileName)) {
                    Map<String, Object> resultDto = new HashMap<String, Object>();

                    // For report_fdmerit_abc.csv, split gives report and abc.csv, so endStr is
                    // _fdmerit_abc.csv, showName is report_abc.csv and name is report. Only the
                    // first part after the marker is used, and a name ending in the marker splits
                    // into one part, because split drops trailing empty strings, so it is left
                    // unchanged.
                    String endStr = EDNSTR;
                    String[] str = fileName.split(EDNSTR);
                    if (str.length > 1) {
                        endStr += str[1];
                        resultDto.put("showName", fileName.replace(endStr, "") + "_" + str[1]);
                    } else {
                        endStr = "";
                        resultDto.put("showName", fileName.replace(endStr, ""));
                    }
                    // endStr is matched literally in every replace below.
                    resultDto.put("name", fileName.replace(endStr, ""));
                    resultDto.put("icon", getIcon(fileName));
                    resultDto.put("text", fileText.replace(endStr, ""));
                    resultDto.put("path", filePath.replace(endStr, ""));
                    // isForder holds endStr for files, empty or the marker with its suffix, and
                    // hasFileChild counts any value other than true as a file.
                    resultDto.put("isForder", endStr);
                    resultDto.put("length", fileLength);
                    resultList.add(resultDto);
                }
            }
        }

        // Pruning runs on this level only; each child list was already pruned by its own recursive
        // call, so kept directories hold only kept entries.
        for (Map<String, Object> item : resultList) {
            if (hasFileChild(item)) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * A directory counts only if some entry in its children, at any depth, is a file, so an empty
     * directory or one holding only empty directories is dropped. isForder must be present on
     * every entry, as equals is called on it.
     */
    private static boolean hasFileChild(Map<String, Object> item) {
        String isForder = (String) item.get("isForder");
        if (isForder.equals("true")) {
            List<Map<String, Object>> childrenList = (List<Map<String, Object>>) item.get("children");
            Iterator iterator = childrenList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> ele = (Map<String, Object>) iterator.next();
                if (hasFileChild(ele)) {
                    return true;
                }
            }
            return false;

        } else {
            return true;
        }
    }

    /**
     * Builds the full tree below dirName with no type filter. A directory whose name does not
     * contain EDNSTR is descended into; every other entry, including a directory whose name holds
     * EDNSTR, is mapped as a leaf with the table-file icon and its marker stripped. Each node gets
     * an id from IDGenerator.getUUID, generated again on each call.
     */
    public static List<Map<String, Object>> listFilesByDirectory(String dirName, Boolean isDistributed)
            throws IOException {


        kerbConfig();
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileSystem fs = null;
        FileStatus[] status;
        if (isDistributed) {
            status = fileSystem.listStatus(path);
        } else {
            fs = path.getFileSystem(conf);
            status = fs.listStatus(path);
        }

        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                String fileName = statu.getPath().getName();
                String filePath = statu.getPath().toString();
                String fileText = filePath.replaceAll(hdfsPathRoot, "");
                Long fileLength = statu.getLen();
                if (statu.isDirectory() && fileName.indexOf(EDNSTR) == -1) {
                    Map<String, Object> resultDto = new HashMap<String, Object>();
                    resultDto.put("name", fileName);
                    resultDto.put("showName", fileName);
                    resultDto.put("text", fileText);
                    resultDto.put("path", filePath);
                    resultDto.put("isForder", "true");
                    resultDto.put("length", fileLength);
                    resultDto.put("id", IDGenerator.getUUID());
                    // Children are always listed with isDistributed false, so each subdirectory
                    // resolves its file system from its own path.
                    resultDto.put("children", listFilesByDirectory(filePath, false));
                    resultDto.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-tree-dir-open");
                    resultList.add(resultDto);

                } else {
                    Map<String, Object> resultDto = new HashMap<String, Object>();

                    String endStr = EDNSTR;
                    String[] str = fileName.split(EDNSTR);
                    if (str.length > 1) {
                        endStr += str[1];
                        resultDto.put("showName", fileName.replace(endStr, "") + "_" + str[1]);
                    } else {
                        endStr = "";
                        resultDto.put("showName", fileName.replace(endStr, ""));
                    }
                    resultDto.put("name", fileName.replace(endStr, ""));
                    resultDto.put("text", fileText.replace(endStr, ""));
                    resultDto.put("path", filePath.replace(endStr, ""));
                    resultDto.put("isForder", endStr);
                    resultDto.put("length", fileLength);
                    resultDto.put("id", IDGenerator.getUUID());
                    resultDto.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-table-file");
                    resultList.add(resultDto);
                }
            }
        }
        // Only a file system this call resolved is closed; the static fileSystem used when
        // isDistributed is true stays open.
        if (fs != null) {
            fs.close();
        }
        return resultList;
    }

    /**
     * Walks the same tree as listFilesByDirectory, but only directories whose names lack EDNSTR
     * reach the result, so each children list holds subdirectories only and directory nodes carry
     * no icon key.
     */
    public static List<Map<String, Object>> listFoldersByDirectory(String dirName, Boolean isDistributed)
            throws IOException {


        kerbConfig();
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileSystem fs = null;
        FileStatus[] status;
        if (isDistributed) {
            status = fileSystem.listStatus(path);
        } else {
            fs = path.getFileSystem(conf);
            status = fs.listStatus(path);
        }

        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                String fileName = statu.getPath().getName();
                String filePath = statu.getPath().toString();
                String fileText = filePath.replaceAll(hdfsPathRoot, "");
                Long fileLength = statu.getLen();
                if (statu.isDirectory() && fileName.indexOf(EDNSTR) == -1) {
                    Map<String, Object> resultDto = new HashMap<String, Object>();
                    resultDto.put("name", fileName);
                    resultDto.put("showName", fileName);
                    resultDto.put("text", fileText);
                    resultDto.put("path", filePath);
                    resultDto.put("isForder", "true");
                    resultDto.put("length", fileLength);
                    resultDto.put("id", IDGenerator.getUUID());
                    resultDto.put("children", listFoldersByDirectory(filePath, false));
                    resultList.add(resultDto);

                } else {
                    Map<String, Object> resultDto = new HashMap<String, Object>();

                    String endStr = EDNSTR;
                    String[] str = fileName.split(EDNSTR);
                    if (str.length > 1) {
                        endStr += str[1];
                        resultDto.put("showName", fileName.replace(endStr, "") + "_" + str[1]);
                    } else {
                        endStr = "";
                        resultDto.put("showName", fileName.replace(endStr, ""));
                    }
                    resultDto.put("name", fileName.replace(endStr, ""));
                    resultDto.put("text", fileText.replace(endStr, ""));
                    resultDto.put("path", filePath.replace(endStr, ""));
                    resultDto.put("isForder", endStr);
                    resultDto.put("length", fileLength);
                    resultDto.put("id", IDGenerator.getUUID());
                }
            }
        }
        if (fs != null) {
            fs.close();
        }

        return resultList;
    }

    /**
     * Deletes a file or a whole directory tree. For a missing path, FileSystem.delete returns
     * false, and that result is ignored, so no error is raised.
     */
    public static void deleteFileByDirectory(String fileName) throws Exception {
        kerbConfig();
        Path p = new Path(fileName);
        FileSystem fs = p.getFileSystem(conf);
        fs.delete(p, true);//true 递归删除文件
        fs.close();
    }

    /**
     * Uses the caller's file system and leaves it open for the caller to close; the path is
     * interpreted by fs, not by conf.
     */
    public static void deleteFileByDirectory(String fileName, FileSystem fs) throws Exception {
        kerbConfig();
        Path p = new Path(fileName);
        fs.delete(p, true);//true 递归删除文件
    }

    /**
     * Resolves the default file system from a new Configuration, so settings made on the shared
     * conf are not seen, and the path must belong to that default file system. mkdirs creates
     * missing parents; its IOException is logged, not rethrown.
     */
    public static void mkdir(String path) throws IOException {

        kerbConfig();

        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        try {

            Path srcPath = new Path(path);
            // 递归创建文件夹
            fs.mkdirs(srcPath);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * Joins path and fileName with a slash and creates the result as a directory, parents
     * included; no file is written.
     */
    public static void createFileByDirectory(String path, String fileName) throws Exception {
        kerbConfig();
        String newPath = "";
        newPath = path + "/" + fileName;
        Path p = new Path(newPath);
        FileSystem fs = p.getFileSystem(conf);
        fs.mkdirs(p);
        fs.close();

    }

    /**
     * Concatenates the contents of the direct child files of dirName in the order listStatus
     * returns them, skipping _SUCCESS and _temporary and not descending into subdirectories. Each
     * file goes through readContent, so line breaks are dropped and nothing separates one file's
     * text from the next.
     */
    public static String getAllContent(String dirName, String charsetName) throws IOException {
        kerbConfig();
        StringBuffer result = new StringBuffer();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        try {
            FileStatus[] status = fs.listStatus(path);


            if (null != status && status.length > 0) {
                for (int i = 0; i < status.length; i++) {
                    FileStatus statu = status[i];
                    if (statu.isFile()) {
                        String filePath = statu.getPath().toString();
                        String fileName = statu.getPath().getName();
                        if (("_SUCCESS".equalsIgnoreCase(fileName)) || "_temporary".equalsIgnoreCase(fileName)) {
                            continue;
                        }
                        result.append(readContent(filePath, charsetName));
                    }
                }
            }

        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            fs.close();

        }
        return result.toString();
    }

    /**
     * An IOException while resolving the file system or checking the path is logged and reported
     * as false, so false means absent or unreachable; only a login failure propagates.
     */
    public static Boolean pathIsExist(String filePath) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            throw e1;
        }
        Path path = new Path(filePath);
        FileSystem fs = null;
        Boolean flag;
        try {
            fs = path.getFileSystem(conf);
            return flag = fs.exists(path);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        } finally {
            if (fs != null) {
                fs.close();
            }
        }
    }

    /**
     * Creates the directory and any missing parents. An IOException from mkdirs is logged and not
     * rethrown, while one from login or from resolving the file system propagates.
     */
    public static void createDirOnHdfs(String path) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            throw e1;
        }
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            fs.mkdirs(filePath);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * createNewFile makes an empty file only when none exists, leaving an existing file untouched;
     * an IOException inside is logged, not rethrown.
     */
    public static void createFileOnHdfs(String path) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            throw e1;
        }
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            fs.createNewFile(filePath);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * 创建文件*Path
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static FSDataOutputStream createFile(String path) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            throw e1;
        }
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            // fs.create replaces an existing file. On success the stream is returned with its file
            // system still open and the caller closes the stream; on failure the file system is
            // closed and null is returned, so callers must check for null.
            return fs.create(filePath);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            fs.close();
        }
        return null;
    }

    /**
     * Both paths are plain concatenations, so filePath needs its own trailing slash: /data/ plus
     * a.csv gives /data/a.csv, while /data plus a.csv gives /dataa.csv. A false result from rename
     * becomes an IOException, which is logged and rethrown like any other.
     */
    public static void renameFileOrDirOnHdfs(String oldName, String filePath, String newName) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            throw e1;
        }
        Path oldFilePath = new Path(filePath + oldName);
        Path newFilePath = new Path(filePath + newName);
        FileSystem fs = oldFilePath.getFileSystem(conf);
        try {
            if (!fs.rename(oldFilePath, newFilePath)) {
                throw new IOException("Rename from " + oldFilePath + " to " + newFilePath + " failed");
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            fs.close();
        }
    }

    /**
     * Recursively copies a tree to the local disk. start is the directory being walked and sour
     * the fixed root it began from; each entry's raw URI path loses sour's length and is appended
     * to dest. For sour /data/in, dest /tmp/out and file /data/in/x/a.csv, the local target is
     * /tmp/out/x/a.csv. dest itself must already exist, as only directories below it are created.
     */
    public static void downloadFolder(String start, String sour, String dest) throws IOException {
        kerbConfig();
        Path startPath = new Path(start);
        FileSystem fs = startPath.getFileSystem(conf);
        try {

            FileStatus[] fstatus = fs.listStatus(startPath);
            for (FileStatus status : fstatus) {
                if (status.isDirectory()) {
                    LOGGER.debug("IsDirectory: " + status.getPath().toUri().getRawPath());
                    // Raw URI paths are used because src is passed on as a path string, to the
                    // recursive call here and to downloadFileOrDirOnHdfs for files. The recursion
                    // passes no scheme, so deeper levels resolve against conf's default file
                    // system.
                    String src = status.getPath().toUri().getRawPath();
                    String sourcePath = new Path(sour).toUri().getRawPath();
                    File destPath = new File(dest + src.substring(sourcePath.length()));
                    if (!destPath.exists()) {
                        destPath.mkdirs();
                    }
                    downloadFolder(src, sour, dest);
                } else if (status.isFile()) {
                    LOGGER.debug("IsFile: " + status.getPath().toUri().getRawPath());
                    String src = status.getPath().toUri().getRawPath();
                    String sourcePath = new Path(sour).toUri().getRawPath();
                    String destPath = dest + src.substring(sourcePath.length());
                    downloadFileOrDirOnHdfs(src, destPath);
                }
            }
        } finally {
            fs.close();
        }
    }

    /**
     * The mirror of downloadFolder: start is the local directory being walked and sour the fixed
     * local root it began from; files go to dest plus their path relative to sour. Decoded paths
     * are used, as the local names are passed on as paths. Recursion changes only start.
     */
    public static void uploadFolder(String start, String sour, String dest) throws IOException {
        kerbConfig();

        Path startPath = new Path(start);
        FileSystem fs = FileSystem.getLocal(conf);

        try {
            FileStatus[] fstatus = fs.listStatus(startPath);
            for (FileStatus status : fstatus) {
                if (status.isDirectory()) {
                    LOGGER.debug("IsDirectory: " + status.getPath().toUri().getRawPath());
                    String src = status.getPath().toUri().getPath();
                    // makeQualified gives sour the same absolute file: form as the listed entries,
                    // so its length matches their prefix even when sour was given relative, such
                    // as in with working directory /home/u becoming /home/u/in.
                    String sourcePath = fs.makeQualified(new Path(sour)).toUri().getPath();
                    // Each directory is created on the target before its contents are walked, so
                    // files always land in an existing parent.
                    createDirOnHdfs(dest + src.substring(sourcePath.length()));
                    uploadFolder(src, sour, dest);
                } else if (status.isFile()) {
                    LOGGER.debug("IsFile: " + status.getPath().toUri().getRawPath());
                    String src = status.getPath().toUri().getPath();
                    String sourcePath = fs.makeQualified(new Path(sour)).toUri().getPath();
                    String destPath = dest + src.substring(sourcePath.length());
                    String[] uploaded = uploadFileOrDirToHdfs(src, destPath, true, null);
                    // The upload runs with overwrite on and reports failure through its returned
                    // pair, not an exception, so a false flag is turned into an IOException
                    // carrying the log text, which ends the walk.
                    if (!"true".equals(uploaded[1])) {
                        throw new IOException(uploaded[0]);
                    }
                }
            }
        } finally {
            fs.close();
        }
    }

    /**
     * Reads like readContent but appends a newline after each line, so a last line without a break
     * gains one and CRLF line ends come back as a newline only.
     */
    public static String readContentChangeLine(String dirName, String charsetName) throws IOException {
        kerbConfig();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FSDataInputStream hdfsInStream = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            hdfsInStream = fs.open(path);
            reader = new BufferedReader(new InputStreamReader(hdfsInStream, charsetName));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
        } finally {
            if (null != reader) {
                reader.close();
            }
            if (null != hdfsInStream) {
                hdfsInStream.close();
            }
            if (null != fs) {
                fs.close();
            }
        }
        return buffer.toString();
    }

    /**
     * Copies one file to localPath in 4 KiB chunks, creating or truncating the local file.
     */
    public static void downloadFileOrDirOnHdfs(String filePath, String localPath) throws IOException {
        try {
            kerbConfig();
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        }
        Path sourceFilePath = new Path(filePath);
        Configuration conf = new Configuration();
        FileSystem fs = null;
        try {
            // The file system is chosen from filePath's scheme with a fresh Configuration, not the
            // shared conf. A Kerberos login failure above is printed and rethrown.
            fs = FileSystem.get(URI.create(filePath), conf);
            FSDataInputStream hdfsInStream = fs.open(sourceFilePath);
            OutputStream out = null;
            try {
                out = new FileOutputStream(localPath);
                byte[] ioBuffer = new byte[1024 * 4];
                int readLen = 0;
                while ((readLen = hdfsInStream.read(ioBuffer)) != -1) {
                    out.write(ioBuffer, 0, readLen);
                }
                // out is closed and set to null on success so the closeStream in finally acts only
                // after a failure, and an error from this close still reaches the caller.
                out.close();
                out = null;
            } finally {
                IOUtils.closeStream(out);
                hdfsInStream.close();
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            if (fs != null) {
                fs.close();
            }
        }
    }

    public static void downloadFileFromHdfs(String filePath, String localPath) throws IOException {
        kerbConfig();
        Path sourceFilePath = new Path(filePath);
        Configuration conf = new Configuration();
        FileSystem fs = null;
        FSDataInputStream hdfsInStream = null;
        OutputStream out = null;
        try {
            fs = FileSystem.get(URI.create(filePath), conf);
            hdfsInStream = fs.open(sourceFilePath);
            out = new FileOutputStream(localPath);
            // copyBytes with true closes both streams when the copy ends; the finally block covers
            // a failure in open or in creating the local file.
            IOUtils.copyBytes(hdfsInStream, out, 4096, true);
        } catch (IOException e) {
            LOGGER.error("文件下载异常：" + " downloadFileFromHdfs|", e);
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            if (hdfsInStream != null) {
                hdfsInStream.close();
            }
            if (fs != null) {
                fs.close();
            }
        }
    }

    /**
     * @param localPath 本地路径
     * @param filePath  hdfs路径
     * @param overWrite 如果目标文件存在是否覆盖
     * @return
     * @throws IOException
     */
    public static String[] uploadFileOrDirToHdfs(String localPath, String filePath, boolean overWrite, FileSystem fsPassed) throws IOException {
        kerbConfig();
        Path sourceFilePath = new Path(localPath);
        Path uploadFilePath = new Path(filePath);
        FileSystem fs = null;
        String log = "";
        String isUploadReal = "false";
        try {
            if (fsPassed == null) {
                fs = FileSystem.get(uploadFilePath.toUri(), conf);
            } else {
                fs = fsPassed;
            }
            boolean isExists = fs.exists(uploadFilePath);
            if (!overWrite && isExists) {
                log = "上传：" + localPath + "至：" + filePath + "完成，未上传，因目标文件已存在且覆盖模式为：" + overWrite + "；";
                LOGGER.info(log);
                isUploadReal = "false";
            } else {
                // With overwrite, the copy goes to a sibling temporary path first; the existing
                // target is deleted and replaced by it only once the copy is complete, so a failed
                // copy leaves the old target in place.
                isUploadReal = "true";
                if (isExists) {
                    // For target /out/a.csv, the copy goes to /out/a.csv.<uuid>.tmp, so the final
                    // rename stays within one directory.
                    Path tmpPath = uploadFilePath.suffix("." + IDGenerator.getUUID() + ".tmp");
                    fs.copyFromLocalFile(sourceFilePath, tmpPath);
                    // rename does not replace an existing target, so the old one is deleted first.
                    fs.delete(uploadFilePath, true);
                    if (!fs.rename(tmpPath, uploadFilePath)) {
                        throw new IOException("Rename from " + tmpPath + " to " + uploadFilePath + " failed");
                    }
                } else {
                    fs.copyFromLocalFile(sourceFilePath, uploadFilePath);
                }
                log = "上传：" + localPath + "至：" + filePath + "成功；";
                LOGGER.info(log);
            }
        } catch (IOException e) {
            log = "上传：" + localPath + "至：" + filePath + "失败，出现异常：" + e.getMessage() + ";";
            LOGGER.error("上传本地文件到hdfs异常.....", e);
            isUploadReal = "false";
        } finally {
            if (fs != null && fsPassed == null) {
                fs.close();
            }
        }
        return new String[]{log, isUploadReal};

    }

    /**
     * Copies every file under source to the same relative place under dest, through
     * findFileAndCopy with source as both the start of the walk and the root.
     */
    public static void copyFile(String source, String dest) throws IOException {
        kerbConfig();
        findFileAndCopy(source, source, dest);
    }

    /**
     * Defaults the charset to utf-8.
     */
    public static void copyString(String data, String destPath) throws IOException {
        HdfsUtil.copyString(data, destPath, "utf-8");
    }

    /**
     * Encodes data with the given charset and writes it to destPath; fs.create replaces any
     * existing file.
     */
    public static void copyString(String data, String destPath, String charset) throws IOException {
        kerbConfig();
        Path startPath = new Path(destPath);
        FileSystem fs = startPath.getFileSystem(conf);
        try {
            FSDataOutputStream out = fs.create(startPath);
            InputStream in = new ByteArrayInputStream(data.getBytes(charset));
            IOUtils.copyBytes(in, out, 4096, false);
            IOUtils.closeStream(in);
            IOUtils.closeStream(out);
        } finally {
            fs.close();
        }
    }

    private static void findFileAndCopy(String start, String sour, String dest) throws IOException {
        kerbConfig();
        Path startPath = new Path(start);
        FileSystem fs = startPath.getFileSystem(conf);
        try {
            FileStatus[] fstatus = fs.listStatus(startPath);
            for (FileStatus status : fstatus) {

                if (status.isDirectory()) {
                    LOGGER.debug("IsDirectory: " + status.getPath().toUri().getRawPath());
                    // The recursion passes only the raw path, so deeper levels resolve against
                    // conf's default file system.
                    findFileAndCopy(status.getPath().toUri().getRawPath(), sour, dest);
                } else if (status.isFile()) {
                    LOGGER.debug("IsFile: " + status.getPath().toUri().getRawPath());
                    String src = status.getPath().toString();
                    String sourcePath = new Path(sour).toString();
                    int dirIndex = src.indexOf(sourcePath);
                    if (dirIndex > -1) {
                        Path destPath = new Path(dest + src.substring(dirIndex + sourcePath.length()));
                        Path srcPath = new Path(src);
                        if (fs.exists(srcPath)) {
                            InputStream in = fs.open(srcPath);
                            FSDataOutputStream out = fs.create(destPath);
                            IOUtils.copyBytes(in, out, 4096, false);
                            IOUtils.closeStream(in);
                            IOUtils.closeStream(out);
                        }
                    }
                }
            }
        } finally {
            // Only the top-level call, where start still equals sour, closes the file system;
            // nested calls, whose start is a subdirectory, leave it open.
            if (start.equals(sour)) {
                fs.close();
            }
        }
    }

    /**
     * 读取文件内容
     *
     * @param dirName     文件路径
     * @param fileEncode  文件编码
     * @param fileType    文件类型
     * @param index
     * @param dataList
     * @return
     * @throws IOException
     */
    public static Map<String, Object> readHdfsContent(String dirName, String fileEncode, String fileType, int index, List<String> dataList) throws IOException {
        kerbConfig();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FSDataInputStream hdfsInStream = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> map = new HashMap<String, Object>();
        // Only the exact, case-sensitive value Parquet takes this branch, which reads the schema
        // of the first record alone. index is echoed back and dataList is neither filled nor
        // returned. An empty file or a record without fields leaves fileStr empty, and any failure
        // sets it to fault.
        if ("Parquet".equals(fileType)) {
            ParquetReader<Group> preader = null;
            Path p = fs.makeQualified(path);
            map.put("index", index);
            map.put("fileStr", "");
            try {
                preader = new ParquetReader<Group>(conf, p,
                        new GroupReadSupport());
                Group current = preader.read();
                if (null != current) {
                    if (null == current.getType()
                            || current.getType().getFields().size() == 0) {
                        return map;
                    }
                    List<Type> list = current.getType().getFields();
                    for (int i = 0; i < list.size(); i++) {
                        String columnName = list.get(i).getName();
                        // The second space-separated word of the field's printed type is taken as
                        // the column type: a field printed as optional int32 id gives int32, so
                        // columns id and name yield id##int32@@name##binary.
                        String columnType = current.getType().getType(i)
                                .toString().split(" ")[1];
                        buffer.append(columnName + "##" + columnType);
                        if (i != list.size() - 1) {
                            buffer.append("@@");
                        }

                    }
                    map.put("fileStr", buffer.toString());
                }

            } catch (Exception e) {
                map.put("fileStr", "fault");
                e.printStackTrace();
                return map;
            } finally {
                if (preader != null) {
                    preader.close();
                }
                if (null != reader) {
                    reader.close();
                }
                if (null != hdfsInStream) {
                    hdfsInStream.close();
                }
                if (null != fs) {
                    fs.close();
                }
            }

            return map;
        }

        // The separator appended after each line depends on fileType, matched case-sensitively: a
        // newline for Txt, a comma for Json, nothing for any other value.
        String str = "";
        if ("Txt".equals(fileType)) {
            str = "\n";
        }
        if ("Json".equals(fileType)) {
            str = ",";
        }
        try {
            hdfsInStream = fs.open(path);
            reader = new BufferedReader(new InputStreamReader(hdfsInStream,
                    fileEncode));
            String line = "";
            // index counts lines across calls and reading stops once it reaches 100, so a caller
            // passing 95 gets at most five more lines. dataList is the caller's list and is
            // checked by size, so it holds at most the first ten lines over all calls.
            while (index < 100 && (line = reader.readLine()) != null) {
                buffer.append(line + str);
                index += 1;
                if (dataList.size() < 10) {
                    dataList.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (null != reader) {
                reader.close();
            }
            if (null != hdfsInStream) {
                hdfsInStream.close();
            }
            if (null != fs) {
                fs.close();
            }
        }
        map.put("fileStr", buffer.toString());
        map.put("index", index);
        map.put("dataList", dataList);
        return map;
    }

    /**
     * 读取目录下所有文件内容
     *
     * @param dirName     文件路径
     * @param fileEncode  文件编码
     * @param fileType    文件类型
     * @return
     * @throws IOException
     */
    public static Map<String, Object> getHdfsAllContent(String dirName, String fileEncode, String fileType) throws IOException {
        kerbConfig();
        StringBuffer result = new StringBuffer();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FileStatus[] status = fs.listStatus(path);
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if (null != status && status.length > 0) {
            List<String> dataList = new ArrayList<String>();
            int index = 0;
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
                if (statu.isFile()) {
                    String filePath = statu.getPath().toString();
                    String fileName = statu.getPath().getName();
                    if (("_SUCCESS".equalsIgnoreCase(fileName))
                            || "_temporary".equalsIgnoreCase(fileName)) {
                        continue;
                    }
                    if ("PARQUET".equalsIgnoreCase(fileType)) {
                        if ("_metadata".equalsIgnoreCase(fileName)
                                || "_common_metadata".equalsIgnoreCase(fileName)) {
                            continue;
                        }
                        Map<String, Object> map = readHdfsContent(filePath, fileEncode, fileType, index, dataList);
                        result.append(map.get("fileStr").toString());
                        if (!"".equals(map.get("fileStr").toString())) {
                            break;
                        }

                    } else {
                        Map<String, Object> map = readHdfsContent(filePath, fileEncode, fileType, index, dataList);
                        // readHdfsContent appends to the same list and returns the advanced count,
                        // so both carry into the next file: files of 60 and 50 lines give 100
                        // lines in all.
                        dataList = (List<String>) map.get("dataList");
                        index = Integer.parseInt(map.get("index").toString());
                        result.append(map.get("fileStr").toString());
                        if (index >= 99) {
                            break;
                        }
                    }


                }
            }
            resultMap.put("fileStr", result.toString());
            resultMap.put("dataList", dataList);
        } else {
            resultMap.put("fileStr", "");
        }
        return resultMap;
    }

    /**
     * Sets append and datanode-replacement options on the shared conf, where they stay for every
     * later call that uses it, then returns the file system for fs.defaultFS as resolved by
     * FileSystem.get.
     */
    public static FileSystem getFileSystem() throws IOException {
        kerbConfig();
        conf.setBoolean("dfs.support.append", true);
        conf.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
        conf.set("dfs.client.block.write.replace-datanode-on-failure.enable", "true");
        return FileSystem.get(conf);
    }


}
