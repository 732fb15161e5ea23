/*
 * Scans the classpath for every config.import.xml under META-INF/resources when the bean starts,
 * parses each one with dom4j, builds an ImpConfig from its root element and stores it in a static
 * map keyed by the config's id. Because getConfig is static, callers read that map without the
 * bean, but it stays empty until load has run. A later file with an id already seen replaces the
 * earlier entry.
 */
package com.valdarex.tempo.impexp.impl.importcommon.config;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service("tempo.import.config.loader")
public class ConfigLoader {

	private static Logger log = Logger.getLogger(ConfigLoader.class);
	
	/**
	 * Static, so every instance and every static getConfig call share this one map, which
	 * scanXmlConfig fills.
	 */
	private static Map<String,ImpConfig> configs = new HashMap<String,ImpConfig>();
	
	@PostConstruct
	public void load() {
		scanXmlConfig();
	}
	
    public void scanXmlConfig() {
    	String path = "classpath*:/META-INF/resources/**/config.import.xml";
    	ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    	
    	SAXReader reader = new SAXReader();
    	try {
    		Resource[] resources = resolver.getResources(path);
    		if (resources != null && resources.length > 0) {
    			ImpConfig config = null;
    			for (Resource resource : resources) {
    				InputStream in = resource.getInputStream();
    				Document doc;
    				try {
    					doc = reader.read(in);
    				} finally {
    					// Closing in finally releases the stream even when parsing throws.
    					in.close();
    				}
    				Element root = doc.getRootElement();
    				config = new ImpConfig(root);
    				configs.put(config.getId(), config);
    			}
    		}
    	} catch (Exception e) {
    		// One failing file ends the loop; configs stored before it stay in the map, and those
    		// after it are never read.
    		log.error("加载导入配置文件报错", e);
    	}
    }
    
    public static ImpConfig getConfig(String id) {
    	// A null or empty id returns null without a map lookup, the same result as an unknown id.
    	if (id == null || "".equals(id)) {
    		return null;
    	}
		return configs.get(id);
	}
	
}
