package com.valdarex.tempo.mine.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 脚本及服务资源的文件读写。相对名称都落在临时目录下的 tempo-mine 工作目录中。
 */
public class ScriptCommUtil {

    private static final File WORK_DIR = new File(System.getProperty("java.io.tmpdir"), "tempo-mine");

    /**
     * Absolute path of the name inside the work directory, which is created when missing.
     */
    public static String getPath(String name) {
        WORK_DIR.mkdirs();
        return new File(WORK_DIR, name).getAbsolutePath();
    }

    /**
     * Lines of the stream, read as UTF-8.
     */
    public static List<String> read(InputStream in) {
        return IOUtils.readLines(in, StandardCharsets.UTF_8);
    }

    /**
     * Content of the file, read as UTF-8.
     */
    public static String read(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void save(String content, File file) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Saves the content under the name in the work directory and returns the file's path.
     */
    public static String save(String content, String name) {
        String path = getPath(name);
        save(content, new File(path));
        return path;
    }

    public static void deleteFile(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    public static void copyDir(String srcDir, String destDir) throws IOException {
        FileUtils.copyDirectory(new File(srcDir), new File(destDir));
    }

    public static void copyFile(String srcFile, String destFile) throws IOException {
        FileUtils.copyFile(new File(srcFile), new File(destFile));
    }

    public static String encodeBase64File(String path) throws IOException {
        return Base64.encodeBase64String(FileUtils.readFileToByteArray(new File(path)));
    }

    public static void decodeBase64File(String code, String path) throws IOException {
        FileUtils.writeByteArrayToFile(new File(path), Base64.decodeBase64(code));
    }
}
