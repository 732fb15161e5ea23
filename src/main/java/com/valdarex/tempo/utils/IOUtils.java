package com.valdarex.tempo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 流与下载文件名工具
 */
public class IOUtils {

	private static Logger logger = Logger.getLogger(IOUtils.class);

	/** The stream as UTF-8 text, closed afterwards; null when it is null or cannot be read. */
	public static String readStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try (InputStream is = in) {
			return org.apache.commons.io.IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The file name part of a Content-Disposition header ("filename=..."), encoded the way the
	 * requesting browser reads it: URL-encoded for IE/Edge, RFC 5987 for Firefox, raw UTF-8 bytes
	 * for the others.
	 */
	public static String encodeFileName(String fileName, HttpServletRequest request) {
		String agent = request == null ? null : request.getHeader("User-Agent");
		agent = agent == null ? "" : agent.toUpperCase();
		try {
			String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
			if (agent.contains("MSIE") || agent.contains("TRIDENT") || agent.contains("EDGE")) {
				return "filename=\"" + encoded + "\"";
			} else if (agent.contains("FIREFOX")) {
				return "filename*=UTF-8''" + encoded;
			}
			return "filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + "\"";
		} catch (UnsupportedEncodingException e) {
			return "filename=\"" + fileName + "\"";
		}
	}
}
