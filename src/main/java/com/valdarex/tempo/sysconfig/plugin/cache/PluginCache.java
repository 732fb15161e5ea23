/*
 * Keeps plugin content in a static map shared by all callers, keyed by plugin name and locale, and
 * lazily loads the plugin script template from the classpath. add stores each result together with
 * an MD5 of its JSON text. get returns that wrapper map, or null if there is none. getTemplate
 * reads the file once and then reuses the text.
 */
package com.valdarex.tempo.sysconfig.plugin.cache;

import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class PluginCache {
	private static final Map<String,Map<String,Object>> CACHE = new ConcurrentHashMap<String, Map<String,Object>>();
	private static String template = null;
	public static void add(String name,Locale loc,Map<String,Object> result){
		// Example: name "graph" with Locale zh_CN gives key "graph_zh_CN"; every method rebuilds
		// the key in this same form.
		String key = name + "_" + loc.toString();
		Map<String,Object> m = new HashMap<String, Object>();
		m.put("md5", MD5.get(JSONUtils.object2String(result)));
		m.put("content", result);
		CACHE.put(key, m);
	}
	public static void remove(String name,Locale loc){
		String key = name + "_" + loc.toString();
		CACHE.remove(key);
	}
	public static boolean isExist(String name,Locale loc){
		String key = name + "_" + loc.toString();
		return CACHE.get(key) != null;
	}
	public static Map<String,Object> get(String name,Locale loc){
		String key = name + "_" + loc.toString();
		return CACHE.get(key);
	}
	public static String getTemplate(){
		// A failed read leaves template null, so the next call tries the file again.
		if(template != null)return template;
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();   
        Resource resource = resolver.getResource("classpath:META-INF/resources/plugin/template/plugintemp.ftl");   
		try {
			template = IOUtils.readStream(resource.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return template;
	}
}
