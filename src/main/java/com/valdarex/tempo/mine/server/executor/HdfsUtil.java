/*
 * Wraps Hadoop FileSystem calls for listing, reading, writing, copying, renaming, deleting,
 * uploading and downloading paths, mostly on the file system chosen by each path's URI. Most
 * methods resolve a FileSystem from the shared static conf, do one operation, and close that
 * FileSystem before returning. readInputStream and createFile are the exceptions: they hand an
 * open stream to the caller and keep the FileSystem open. Listing methods return one map per
 * entry, and listFilesByDirectory builds a nested tree in which names carrying the EDNSTR marker
 * are displayed without it. conf is shared by all callers, and getFileSystem writes append and
 * datanode-replacement settings into it.
 */
package com.valdarex.tempo.mine.server.executor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

public class HdfsUtil {
    /**
     * 日志
     */
    private static final Logger LOGGER = Logger.getLogger(HdfsUtil.class);

    /**
     * Prefix removed from each full path to build the "text" entry in listings. It is passed to
     * replaceAll, so it is read as a regular expression; for example, root "/warehouse" turns
     * "/warehouse/a/b" into "/a/b".
     */
    public static String hdfsPathRoot = "";
    /**
     * 文件名中的标记分隔符
     */
    final static String EDNSTR = "_fdmerit_";
    /**
     * Shared configuration used by most methods to resolve a FileSystem. mkdir, both download
     * methods and uploadFileOrDirToHdfs build their own Configuration instead, so settings written
     * here by getFileSystem do not reach them.
     */
    public static Configuration conf = new Configuration();
    /**
     * Shared instance that listFiles and listFilesByDirectory read only when isDistributed is
     * true; those paths neither open nor close it.
     */
    static FileSystem fileSystem;

    /**
     * Returns the default file system URI currently held in the shared conf, or null when the key
     * is unset.
     */
    public static String getFsdefaultFS() {
        return conf.get("fs.defaultFS");
    }

    /**
     * 列出目录下的文件
     *
     * @param dirName       dirName 绝对路径
     * @param isDistributed 是否使用共享的 fileSystem
     * @return 文件信息列表
     * @throws IOException
     */
    public static List<Map<String, Object>> listFiles(String dirName, Boolean isDistributed) throws IOException {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileSystem fs = null;
        FileStatus[] status = null;
        // isDistributed is a Boolean that gets unboxed here, so a null value throws
        // NullPointerException.
        if (isDistributed) {
            status = fileSystem.listStatus(path);

        } else {
            fs = path.getFileSystem(conf);
            status = fs.listStatus(path);

        }
        // Lists one level only: files and subdirectories both become entries, and nothing is
        // recursed into. Each map holds name, text (path with hdfsPathRoot removed), path and
        // length.
        if (null != status && status.length > 0) {
            for (int i = 0; i < status.length; i++) {
                FileStatus statu = status[i];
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
            }
        }
        return resultList;
    }

    /**
     * 递归获取文件
     *
     * @param dirName
     * @param resultList
     * @throws IOException
     */
    public static void getStatusFile(String dirName, List<Map<String, Object>> resultList) throws IOException {
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        try {
            // Walks the tree depth-first and appends only plain files to the caller's list, in
            // listing order, so the list the caller passes in accumulates results across recursive
            // calls.
            FileStatus[] status = fs.listStatus(path);
            if (null != status && status.length > 0) {
                for (int i = 0; i < status.length; i++) {
                    FileStatus statu = status[i];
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
                        // Any entry that is not a file is treated as a directory and listed by a
                        // recursive call on its full path string.
                        getStatusFile(statu.getPath().toString(), resultList);
                    }
                }
            }
        } catch (IOException e) {
            // An error is logged and rethrown, so a failing directory is reported to the caller.
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            fs.close();
        }
    }

    /**
     * 拿到hdfs上文件的流
     *
     * @param dirName
     * @return
     * @throws IOException
     */
    public static InputStream readInputStream(String dirName) throws IOException {
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        try {
            // 流交给调用方关闭
            return fs.open(path);
        } catch (IOException e) {
            // On failure to open, the FileSystem is closed here because no stream exists to hand
            // over; on success it stays open with the returned stream.
            fs.close();
            throw e;
        }
    }

    /**
     * 读取hdfs上文件内容
     *
     * @param dirName     绝对路径名称
     * @param charsetName 编码方式
     * @return
     * @throws IOException
     */
    public static String readContent(String dirName, String charsetName) throws IOException {
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        FSDataInputStream hdfsInStream = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // The whole file is read as text in the given charset; an unknown charset name fails
            // while building the reader.
            hdfsInStream = fs.open(path);
            reader = new BufferedReader(new InputStreamReader(hdfsInStream, charsetName));
            String line = "";
            String sep = "";
            // For lines "a" and "b" the result is "a\nb", with no trailing newline, and an empty
            // file gives "".
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so "\n" is put back between lines.
                buffer.append(sep).append(line);
                sep = "\n";
            }
        } finally {
            // Closes the reader, then the raw stream, then the FileSystem, in that order, whether
            // reading succeeded or failed.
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
     * 读取文件目录
     *
     * @param dirName
     * @param isDistributed
     * @return
     * @throws IOException
     */
    public static List<Map<String, Object>> listFilesByDirectory(String dirName, Boolean isDistributed) throws IOException {
        // Builds a tree for display: plain directories become folder nodes with recursively listed
        // children, and every other entry becomes a leaf.
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        Path path = new Path(dirName);
        FileSystem fs = null;
        FileStatus[] status = null;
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

                // A directory whose name contains the marker is not expanded and is shown as a
                // leaf like a file.
                if (statu.isDirectory() && fileName.indexOf(EDNSTR) == -1) {
                    //children
                    Map<String, Object> resultDto = new HashMap<String, Object>();
                    resultDto.put("name", fileName);
                    resultDto.put("showName", fileName);
                    resultDto.put("path", filePath);
                    resultDto.put("isForder", "true");
                    // Child directories are always listed through a freshly resolved FileSystem,
                    // whatever isDistributed was at the top level.
                    resultDto.put("children", listFilesByDirectory(filePath, false));
                    resultList.add(resultDto);
                } else {
                    Map<String, Object> resultDto = new HashMap<String, Object>();
                    String endStr = EDNSTR;
                    // Only the text between the first and second marker is used. For
                    // "sales_fdmerit_v2", str is ["sales", "v2"], endStr becomes "_fdmerit_v2",
                    // showName is "sales_v2" and name is "sales".
                    String[] str = fileName.split(EDNSTR);
                    if (str.length > 1) {
                        endStr += str[1];
                        resultDto.put("showName", fileName.replace(endStr, "") + "_" + str[1]);
                    } else {
                        // Without a marker, endStr is cleared, so name and path keep the entry's
                        // own values.
                        endStr = "";
                        resultDto.put("showName", fileName.replaceAll(endStr, ""));
                    }

                    resultDto.put("name", fileName.replace(endStr, ""));
                    resultDto.put("path", filePath.replace(endStr, ""));
                    // For leaves, isForder carries the stripped marker suffix (empty when there
                    // was none), unlike folder nodes, which hold "true".
                    resultDto.put("isForder", endStr);
                    resultList.add(resultDto);
                }
            }
        }
        if (fs != null)
            fs.close();
        return resultList;
    }

    /**
     * 删除指定文件或文件夹
     *
     * @param fileName
     * @throws Exception
     */
    public static void deleteFileByDirectory(String fileName) throws Exception {
        Path p = new Path(fileName);
        FileSystem fs = p.getFileSystem(conf);
        // Deletes recursively, so a directory goes with everything under it; the boolean result of
        // delete is not checked.
        fs.delete(p, true);
        fs.close();
    }

    public static void mkdir(String path) throws IOException {
        Configuration conf = new Configuration();
        // Uses a new Configuration and that configuration's default file system, not the scheme of
        // path.
        FileSystem fs = FileSystem.get(conf);
        try {
            Path srcPath = new Path(path);
            fs.mkdirs(srcPath);
        } catch (IOException e) {
            // A failure to create the directory is only logged; the caller gets no exception.
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * 读取hdfs上文件夹下所有文件内容
     *
     * @param dirName     这里只能时HDFS上文件夹的绝对路径名称
     * @param charsetName 编码方式
     * @return
     * @throws IOException
     */
    public static String getAllContent(String dirName, String charsetName) throws IOException {
        StringBuffer result = new StringBuffer();
        Path path = new Path(dirName);
        FileSystem fs = path.getFileSystem(conf);
        try {
            // Lists one level of the directory and concatenates the text of each data file in
            // listing order, skipping subdirectories.
            FileStatus[] status = fs.listStatus(path);
            if (null != status && status.length > 0) {
                for (int i = 0; i < status.length; i++) {
                    FileStatus statu = status[i];
                    if (statu.isFile()) {
                        String filePath = statu.getPath().toString();
                        String fileName = statu.getPath().getName();
                        // 过虑掉这两个非数据文件
                        if (!"_SUCCESS".equalsIgnoreCase(fileName) && !"_temporary".equalsIgnoreCase(fileName)) {
                            // File contents are appended with no separator, so the last line of
                            // one file and the first line of the next run together.
                            result.append(HdfsUtil.readContent(filePath, charsetName));
                        }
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
     * 判断路径是否存在
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public static Boolean pathIsExist(String filePath) throws IOException {
        Path path = new Path(filePath);
        FileSystem fs = null;
        Boolean flag;
        try {
            fs = path.getFileSystem(conf);
            // Returns the Boolean from exists; an I/O error is thrown rather than turned into
            // false.
            flag = fs.exists(path);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // An I/O error is logged and rethrown.
            throw e;
        } finally {
            if (fs != null)
                fs.close();
        }
        return flag;
    }

    /**
     * 在HDFS上创建文件夹
     *
     * @param path
     * @throws IOException
     */
    public static void createDirOnHdfs(String path) throws IOException {
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            fs.mkdirs(filePath);
        } catch (IOException e) {
            // Errors from mkdirs are logged and not rethrown, so the caller cannot tell a failed
            // create from a successful one.
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * 在HDFS上创建新文件
     *
     * @param path
     * @throws IOException
     */
    public static void createFileOnHdfs(String path) throws IOException {
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            // The boolean from createNewFile is not checked, and IOExceptions are only logged, so
            // an existing file or a failure both return normally.
            fs.createNewFile(filePath);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            fs.close();
        }
    }

    /**
     * 在HDFS上创建新文件
     *
     * @param path
     * @throws IOException
     */
    public static FSDataOutputStream createFile(String path) throws IOException {
        Path filePath = new Path(path);
        FileSystem fs = filePath.getFileSystem(conf);
        try {
            // 流交给调用方关闭; the file system stays open while the stream is used.
            return fs.create(filePath);
        } catch (IOException e) {
            // On failure the error is logged and null is returned instead of throwing, so callers
            // must check for null before writing.
            LOGGER.error(e.getMessage(), e);
            fs.close();
        }
        return null;
    }

    /**
     * 重命名HDFS上文件名称
     *
     * @param oldName
     * @param filePath
     * @param newName
     * @throws IOException
     */
    public static void renameFileOrDirOnHdfs(String oldName, String filePath, String newName) throws IOException {
        // Paths are joined by plain string concatenation, so filePath needs its trailing
        // separator: "/data/" + "a.txt" gives "/data/a.txt", while "/data" gives "/dataa.txt".
        Path oldFilePath = new Path(filePath + oldName);
        Path newFilePath = new Path(filePath + newName);
        FileSystem fs = oldFilePath.getFileSystem(conf);
        try {
            // rename reports many failures by returning false, so that result is turned into an
            // IOException and rethrown with both paths.
            if (!fs.rename(oldFilePath, newFilePath)) {
                throw new IOException("rename failed: " + oldFilePath + " -> " + newFilePath);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            fs.close();
        }
    }

    /**
     * 下载hdfs文件到本地 || 本方法不支持 【 将hdfs多文件的目录合并成一个文件下载下来 】
     *
     * @param filePath
     * @param localPath
     * @throws IOException
     */
    public static void downloadFileOrDirOnHdfs(String filePath, String localPath) throws IOException {
        Path sourceFilePath = new Path(filePath);
        Configuration conf = new Configuration();
        FileSystem fs = null;
        try {
            // The FileSystem is chosen from filePath's URI with a fresh Configuration, and only a
            // single file can be opened and copied.
            fs = FileSystem.get(URI.create(filePath), conf);
            FSDataInputStream hdfsInStream = fs.open(sourceFilePath);
            try {
                OutputStream out = new FileOutputStream(localPath);
                try {
                    // Copies in 4 KB chunks until read returns -1; the nested finally blocks close
                    // the local file, then the input stream, then the FileSystem.
                    byte[] ioBuffer = new byte[1024 * 4];
                    int readLen = 0;
                    while ((readLen = hdfsInStream.read(ioBuffer)) != -1) {
                        out.write(ioBuffer, 0, readLen);
                    }
                } finally {
                    out.close();
                }
            } finally {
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

    /**
     * 下载hdfs文件到本地路径
     *
     * @param filePath  hdfs上文件的目录
     * @param localPath 本地文件名路径（不存在的文件夹，请提前创建）
     * @throws IOException
     */
    public static void downloadFileFromHdfs(String filePath, String localPath) throws IOException {
        Path sourceFilePath = new Path(filePath);
        Configuration conf = new Configuration();
        FileSystem fs = null;
        FSDataInputStream hdfsInStream = null;
        OutputStream out = null;
        try {
            fs = FileSystem.get(URI.create(filePath), conf);
            hdfsInStream = fs.open(sourceFilePath);
            // copyBytes is called with close set to true, so it closes both streams itself when
            // the copy ends.
            out = new FileOutputStream(localPath);
            //通过IOUtils的copyBytes方法进行拷贝
            IOUtils.copyBytes(hdfsInStream, out, 4096, true);

        } catch (IOException e) {
            // Failures are logged and rethrown, and the local file may be left partly written.
            LOGGER.error("文件下载异常： downloadFileFromHdfs|", e);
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
     * 上传文件或文件夹至HDFS
     *
     * @param localPath 本地路径
     * @param filePath  HDFS上文件的目录
     * @return
     * @throws IOException
     */
    public static String[] uploadFileOrDirToHdfs(String localPath, String filePath, boolean overWrite, FileSystem fsPassed) throws IOException {
        // Returns a two-element array: the log message and "true" or "false" for whether a copy
        // was attempted and finished. IOExceptions are caught and reported there rather than
        // thrown.
        Path sourceFilePath = new Path(localPath);
        Path uploadFilePath = new Path(filePath);
        Configuration conf = new Configuration();
        FileSystem fs = null;
        String log = "";
        String isUploadReal = "false";
        try {
            // A FileSystem passed in belongs to the caller and is never closed here; only one
            // created in this method is closed in finally.
            if (fsPassed == null) {
                fs = FileSystem.get(uploadFilePath.toUri(), conf);
            } else {
                fs = fsPassed;
            }

            boolean isExists = fs.exists(uploadFilePath);
            //不允许覆盖
            if (overWrite == false && isExists) {
                // With overwrite off and the target present, nothing is copied and the result is
                // "false".
                log = "上传：" + localPath + "至：" + filePath + "完成，未上传，因目标文件已存在且且覆盖模式为：" + overWrite + "；";
                LOGGER.info(log);
                isUploadReal = "false";

            } else {
                isUploadReal = "true";
                if (isExists) {
                    // The copy goes to a sibling temporary path first. Only then is the existing
                    // target deleted recursively and replaced by it, so a target directory is
                    // replaced, not merged, and a failed copy leaves the old target in place.
                    Path tmpPath = uploadFilePath.suffix("." + UUID.randomUUID() + ".tmp");
                    // For target "/data/out" the temporary path is "/data/out.<uuid>.tmp", a
                    // sibling in the same directory.
                    fs.copyFromLocalFile(sourceFilePath, tmpPath);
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
            // Any IOException, including a failed rename after the old target was deleted, ends
            // here with a failure message and "false".
            log = "上传：" + localPath + "至：" + filePath + "失败，出现异常：" + e.getMessage() + ";";
            LOGGER.error("上传本地文件到hdfs异常.....", e);
            isUploadReal = "false";
        } finally {
            if ((fs != null) && (fsPassed == null)) {
                fs.close();
            }
        }
        return new String[]{log, isUploadReal};
    }

    /**
     * 拷贝文件
     *
     * @param source
     * @param dest
     * @throws IOException
     */
    public static void copyFile(String source, String dest) throws IOException {
        // Starts the walk at source, keeping source as the root that relative paths are cut from.
        findFileAndCopy(source, source, dest);
    }

    /**
     * 字符串拷贝到文件
     *
     * @param data     字符串
     * @param destPath 文件全路径名称
     * @throws IOException
     */
    public static void copyString(String data, String destPath) throws IOException {
        // Defaults to UTF-8 encoding.
        copyString(data, destPath, "utf-8");
    }

    /**
     * 字符串拷贝到文件
     *
     * @param data     字符串
     * @param destPath 文件全路径名称
     * @throws IOException
     */
    public static void copyString(String data, String destPath, String charset) throws IOException {

        Path startPath = new Path(destPath);
        FileSystem fs = startPath.getFileSystem(conf);
        try {
            // create overwrites an existing file at destPath by default; the whole string is
            // encoded to bytes in memory first.
            FSDataOutputStream out = fs.create(startPath);
            InputStream in = new ByteArrayInputStream(data.getBytes(charset));
            // close is false, so both streams are closed explicitly right after the copy.
            IOUtils.copyBytes(in, out, 4096, false);
            IOUtils.closeStream(in);
            IOUtils.closeStream(out);
        } finally {
            fs.close();
        }
    }

    /**
     * 检索源文件并拷贝到目标路径
     *
     * @param start 检索路径
     * @param sour  源路径
     * @param dest  目标路径
     * @throws IOException
     */
    private static void findFileAndCopy(String start, String sour, String dest) throws IOException {

        Path startPath = new Path(start);

        // newInstance gives this call its own uncached FileSystem, so closing it at the end does
        // not touch instances obtained through FileSystem.get.
        FileSystem fs = FileSystem.newInstance(startPath.toUri(), conf);

        try {
            FileStatus[] fstatus = fs.listStatus(startPath);
            for (FileStatus status : fstatus) {
                if (status.isDirectory()) {
                    LOGGER.debug("IsDirectory: " + status.getPath().toUri().getRawPath());
                    // Subdirectories are recursed into by their raw path, which drops scheme and
                    // authority, while sour and dest are passed through unchanged.
                    findFileAndCopy(status.getPath().toUri().getRawPath(), sour, dest);
                } else if (status.isFile()) {
                    LOGGER.debug("IsFile: " + status.getPath().toUri().getRawPath());
                    String src = status.getPath().toString();
                    String sourcePath = new Path(sour).toString();
                    int dirIndex = src.indexOf(sourcePath);
                    if (dirIndex > -1) {
                        // The destination mirrors the path below sour. With sour "/src", file
                        // ".../src/x/y.txt" and dest "/dst", the part after "/src" is "/x/y.txt",
                        // giving "/dst/x/y.txt".
                        Path destPath = new Path(dest + src.substring(dirIndex + sourcePath.length()));
                        Path srcPath = new Path(src);
                        if (fs.exists(srcPath)) {
                            InputStream in = fs.open(srcPath);
                            // create makes missing parent directories, so nested files land under
                            // matching subdirectories of dest.
                            FSDataOutputStream out = fs.create(destPath);
                            IOUtils.copyBytes(in, out, 4096, false);
                            IOUtils.closeStream(in);
                            IOUtils.closeStream(out);
                        }
                    }
                }
            }
        } finally {
            fs.close();
        }
    }

    public static FileSystem getFileSystem() throws IOException {

        //开启append支持，并设置写入失败时的datanode替换策略
        conf.setBoolean("dfs.support.append", true);
        // These writes go into the shared conf, so they stay in effect for every later method that
        // resolves its FileSystem from conf.
        conf.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
        conf.set("dfs.client.block.write.replace-datanode-on-failure.enable", "true");
        // Returns the default file system for the shared conf; callers that close it may affect
        // other users of the same cached instance.
        return FileSystem.get(conf);
    }
}
