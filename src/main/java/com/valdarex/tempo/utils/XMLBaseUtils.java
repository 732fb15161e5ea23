package com.valdarex.tempo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * XML读取工具
 */
public class XMLBaseUtils {

	private static Logger logger = Logger.getLogger(XMLBaseUtils.class);

	/** The UTF-8 text of a resource location ("classpath:...", "file:..."). */
	public static String readXMLFile(String path) throws IOException {
		try (InputStream in = new DefaultResourceLoader().getResource(path).getInputStream()) {
			return org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/** null when the text is not well-formed XML. */
	public static Document string2Dom(String xml) {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}
