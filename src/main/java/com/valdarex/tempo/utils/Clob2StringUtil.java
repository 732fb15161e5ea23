package com.valdarex.tempo.utils;

import java.io.Reader;
import java.sql.Clob;

import org.apache.log4j.Logger;

/**
 * Clob转字符串
 */
public class Clob2StringUtil {

	private static Logger logger = Logger.getLogger(Clob2StringUtil.class);

	/** The whole text of the Clob; null for null or when it cannot be read. */
	public static String clob2String(Clob clob) {
		if (clob == null) {
			return null;
		}
		try (Reader reader = clob.getCharacterStream()) {
			return org.apache.commons.io.IOUtils.toString(reader);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}
