package com.valdarex.tempo.mine.jobproxy.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * 日志文件读取工具
 */
public class FileUtils {

	/** Copies the file to the stream; the stream stays open. */
	public static void writeFileToOs(OutputStream os, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				os.write(buffer, 0, n);
			}
		}
	}

	/** The last size bytes of the file (all of it when shorter), decoded with charset. */
	public static String readBySizeFromTail(File file, int size, String charset) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long start = Math.max(0, raf.length() - size);
			byte[] bytes = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(bytes);
			return new String(bytes, charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
