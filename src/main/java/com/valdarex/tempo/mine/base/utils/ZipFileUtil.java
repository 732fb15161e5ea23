/*
 * Builds zip archives from files on disk or from in-memory byte arrays, extracts archives into a
 * directory, copies files to streams and writes temporary files. File entries use only the file's
 * own name, so the archive holds no folders from the source paths. Extraction resolves every entry
 * name against the target directory through entryFile, which refuses names whose canonical path
 * falls outside that directory.
 */
package com.valdarex.tempo.mine.base.utils;

import com.valdarex.tempo.utils.IDGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {
    /**
     * Missing files are skipped silently and add no entry. The entry is closed here so the next
     * call can open another on the same stream, and zOut stays open for the caller. Two files with
     * the same name make putNextEntry throw for the duplicate entry.
     */
    public static void compress(String filePath, ZipOutputStream zOut) throws IOException{
        File file = new File(filePath);

        if(file.exists()){
            byte[] buffer = new byte[1024];

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bi = new BufferedInputStream(fis);
            try {
                // entry代表的是压缩包中的文件
                ZipEntry zEntry = new ZipEntry(file.getName());

                // 压缩实体
                zOut.putNextEntry(zEntry);

                // 写文件
                int len = 0;
                while((len=bi.read(buffer)) > 0){
                    zOut.write(buffer, 0, len);
                }

                zOut.flush();
                zOut.closeEntry();
            } finally {
                bi.close();
                fis.close();
            }
        }
    }

    /**
     * Paths are added in array order. Closing zOut writes the archive's central directory, and the
     * finally block closes out whatever happens.
     */
    public static void zipFiles(String[] toZipFilePaths, String zipTargetFilePath) throws IOException{
        OutputStream out = new FileOutputStream(zipTargetFilePath);
        ZipOutputStream zOut = new ZipOutputStream(out);
        try {
            for(String filePath: toZipFilePaths){
                compress(filePath, zOut);
            }
            // 不能忘记关闭文件流
            zOut.close();
        } finally {
            out.close();
        }
    }

    /**
     * Produces an archive with one entry, or with none if the source file does not exist.
     */
    public static void zipFile(String toZipFilePath, String zipTargetFilePath) throws IOException{
        OutputStream out = new FileOutputStream(zipTargetFilePath);
        ZipOutputStream zOut = new ZipOutputStream(out);
        compress(toZipFilePath, zOut);
        // 不能忘记关闭文件流
        zOut.close();
        out.close();
    }

    /**
     * Writes buffer as the archive's only entry, called name, without reading any file.
     */
    public static void zipFile(String name, byte[] buffer, String zipTargetFilePath) throws IOException{
        OutputStream out = new FileOutputStream(zipTargetFilePath);
        ZipOutputStream zOut = new ZipOutputStream(out);
        compress(name, buffer, zOut);
        // 不能忘记关闭文件流
        zOut.close();
        out.close();
    }

    /**
     * Writes the whole buffer as one entry; the caller keeps zOut and must close it to finish the
     * archive.
     */
    public static void compress(String name, byte[] buffer, ZipOutputStream zOut) throws IOException{
        ZipEntry zEntry = new ZipEntry(name);
        zOut.putNextEntry(zEntry);
        zOut.write(buffer);
        zOut.flush();
        zOut.closeEntry();
    }

    /**
     * Appends the file's bytes to os in 102400-byte chunks and leaves os open. A missing or
     * unreadable file writes nothing and raises no error.
     */
    public static void copy(String zipFile, OutputStream os) throws IOException{
        File file = new File(zipFile);
        if(file.exists() && file.canRead()){
            FileInputStream in = new FileInputStream(file);
            BufferedInputStream bi = new BufferedInputStream(in);
            try {
                byte[] buffer = new byte[1024*100];
                int len = 0;
                while ((len=bi.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            } finally {
                // Closing the buffered stream also closes the underlying file stream in.
                bi.close();
            }
        }
    }

    /**
     * Creates the file in the JVM's default temporary directory with a generated ID as the name
     * prefix. It is not deleted automatically, and the returned absolute path is how callers find
     * it.
     */
    public static String saveTempFile(byte[] buffer, String suffix) throws IOException{
        File tmp = File.createTempFile(IDGenerator.getUUID(), suffix);
        FileOutputStream out   =  new  FileOutputStream(tmp);
        out.write(buffer);
        out.close();
        return tmp.getAbsolutePath();
    }

    /**
     * 解压缩
     * @param path 原始压缩文件的全路径
     */
    public static void unzipFile(String path,String dir) throws  IOException{
        // dir is joined to entry names by plain concatenation, so it should end with a separator.
        // E.g. dir "/tmp/out/" and entry "a/b.txt" give "/tmp/out/a/b.txt", while "/tmp/out" gives
        // "/tmp/outa/b.txt".
        ZipFile zip = new ZipFile(path);
        try {
            Enumeration<?> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Directory entries only create folders; file entries below also create any
                // missing parent folders, because an archive need not list its directories.
                if (entry.isDirectory()) {
                    entryFile(dir, entry.getName()).mkdirs();
                    continue;
                }
                File file = entryFile(dir, entry.getName());
                BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
                File parent = file.getParentFile();
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                // An existing file at the target path is overwritten.
                FileOutputStream out = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(out, 1024 * 10);
                int len = -1;
                byte[] buffer = new byte[1024 * 10];
                while ((len = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * The base is the canonical parent of dir + "_". E.g. dir "/data/out/" gives base "/data/out",
     * so "/data/out/x" passes, while an entry resolving to "/data/y" throws an IOException. The
     * trailing separator on prefix keeps "/data/outside" from matching.
     */
    private static File entryFile(String dir, String name) throws IOException {
        File file = new File(dir + name);
        File base = new File(dir + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String target = file.getCanonicalPath();
        if (!target.equals(basePath) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + name);
        }
        return file;
    }
}
