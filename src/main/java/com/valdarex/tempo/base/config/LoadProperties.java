package com.valdarex.tempo.base.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Platform settings (platform.properties on the classpath), shared by the static getters and by
 * the Spring bean "params" (#{params['key']}). A value may name ${other_key}, a system property or
 * an environment variable, with a default after ':' (e.g. ${tempo.home:${user.home}/tempo}).
 */
public class LoadProperties extends PropertiesFactoryBean {

	public static final String FILE_NAME = "platform.properties";

	private static Logger logger = Logger.getLogger(LoadProperties.class);
	private static Properties prop = new Properties();
	private static Date lastLoadDate = null;

	static {
		loadPropertiesFile();
	}

	public static synchronized void loadPropertiesFile() {
		Properties raw = new Properties();
		try (InputStream in = new ClassPathResource(FILE_NAME).getInputStream()) {
			raw.load(in);
			PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", ":", true);
			for (String key : raw.stringPropertyNames()) {
				prop.put(key, helper.replacePlaceholders(raw.getProperty(key), name -> {
					String v = System.getProperty(name);
					if (v == null) {
						v = System.getenv(name);
					}
					return v != null ? v : raw.getProperty(name);
				}));
			}
		} catch (IOException e) {
			logger.error("加载" + FILE_NAME + "文件异常", e);
		}
		// Set even when loading fails, so a missing file is only retried after the hour.
		lastLoadDate = new Date();
	}

	public static void setPro(String key, String value) {
		prop.put(key, value);
	}

	public static String getPro(String key) {
		// Reloads after an hour; keys set through setPro survive unless the file defines them again.
		if (lastLoadDate == null || (System.currentTimeMillis() - lastLoadDate.getTime() > 60 * 60 * 1000)) {
			loadPropertiesFile();
			logger.info(String.format("platform配置文件重新加载(%s)", prop.size()));
		}
		return (String) prop.get(key);
	}

	/** The live settings: a put is seen by every later getPro. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> getProp() {
		return (Map) prop;
	}

	@Override
	protected Properties createProperties() throws IOException {
		return prop;
	}
}
