/*
 * Streams a file from disk to an HTTP response as a download, and turns a name into one without
 * characters that file names cannot hold.
 */
package com.valdarex.tempo.designer.mine.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class FileWriter {
	
	public static void write(HttpServletResponse response, String file) {
		File outFile = new File(file);
		write(response, outFile);
	}

	public static void write(HttpServletResponse response, File file) {
		OutputStream out = null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			out = response.getOutputStream();
			// Headers are set after reset so earlier headers and buffered output are dropped. The
			// name is URL-encoded as UTF-8 so non-ASCII names fit in the header.
			response.reset();
			response.setHeader("Content-disposition", "attachment;filename="
					+ URLEncoder.encode(file.getName(), "utf-8"));
			response.setContentType("application/octet-stream");
			IOUtils.copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed quietly whether or not the copy succeeded. Either one may
			// still be null if opening failed.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

	}
	
	
	public static String dealName(String name){
		// Each of \ / : ? * " < > | becomes a dash, so "a/b:c" gives "a-b-c". Null is returned
		// unchanged.
		return name == null ? name:name.replaceAll("[\\\\/:?*\"<>|]", "-");
	}

}
