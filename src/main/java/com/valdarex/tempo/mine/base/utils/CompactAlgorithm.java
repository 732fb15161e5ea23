package com.valdarex.tempo.mine.base.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将目录压缩为zip文件
 */
public class CompactAlgorithm {

    private final File zipFile;

    public CompactAlgorithm(File zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Zips the files under the directory (or the single file) with paths relative to it.
     */
    public void zipFiles(File src) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (src.isDirectory()) {
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children) {
                        compress(out, child, child.getName());
                    }
                }
            } else {
                compress(out, src, src.getName());
            }
        }
    }

    private void compress(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    compress(out, child, name + "/" + child.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }
}
