/*
 * Holds dictionary settings in one static Properties table, filled from
 * dictionary.config.properties on the classpath when the class is first loaded. Reads go through
 * getPro, which reloads the file once the last load is over an hour old. setPro writes into the
 * same table, so a reload can overwrite a value set that way.
 */
package com.valdarex.tempo.base.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;

public class DicConfigProperties extends PropertiesFactoryBean {

	private static Logger logger = Logger.getLogger(DicConfigProperties.class);
	private static Properties prop = new Properties();
	private static Date lastLoadDate = null;

	static {
		loadPropertiesFile();
	}

	public static void loadPropertiesFile() {
		ClassPathResource classPathRes = new ClassPathResource("dictionary.config.properties");
		try (InputStream in = classPathRes.getInputStream()) {
			// load adds entries to the existing table without clearing it, so a key removed from
			// the file keeps its old value after a reload.
			prop.load(in);
		} catch (IOException e) {
			logger.error("加载dictionary.config.properties文件异常", e);
		}
		lastLoadDate = new Date();
	}

	public static void setPro(String key, String value) {
		prop.put(key, value);
	}

	public static String getPro(String key) {
		// 60 * 60 * 1000 is 3,600,000 ms, one hour. lastLoadDate is set even when loading fails,
		// so a failed load is not retried until that hour has passed.
		if (lastLoadDate == null || (System.currentTimeMillis() - lastLoadDate.getTime() > 60 * 60 * 1000)) {
			loadPropertiesFile();
			logger.info(String.format("Dictionary配置文件重新加载(%s)", prop.size()));
		}
		return (String) prop.get(key);
	}

}
