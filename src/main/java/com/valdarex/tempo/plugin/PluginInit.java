package com.valdarex.tempo.plugin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Registry of the plugins (operators, charts, data sources ...) declared by the
 * META-INF/resources/plugin_config.xml files on the classpath and by the published user-defined
 * operator jars.
 * <p>
 * A plugin_config.xml holds one plugin as its root element, or a list of them (root
 * &lt;plugins&gt; with &lt;plugin&gt; children). Each child element of a plugin becomes an entry of its
 * metadata (element name to text): &lt;id&gt; names the plugin, &lt;type&gt; the group it is listed in
 * (e.g. dm_data, dm_model, graph, datasource), and the rest is passed on as is (category, image,
 * entry, name, description, lang, index ...). The children of an optional &lt;oper&gt; element are
 * kept apart, as the plugin's untranslated operation settings (getOper).
 */
public class PluginInit {

	private static final Logger LOGGER = Logger.getLogger(PluginInit.class);

	public static final String CONFIG_PATH = "META-INF/resources/plugin_config.xml";

	/** id to metadata, in the order read. */
	private static Map<String, Map<String, Object>> plugins;

	private static final Map<String, Map<String, String>> opers = new HashMap<String, Map<String, String>>();

	/** ids of the plugins read from user-defined jars. */
	private static final List<String> userDefined = new ArrayList<String>();

	private static synchronized Map<String, Map<String, Object>> plugins() {
		if (plugins == null) {
			plugins = new LinkedHashMap<String, Map<String, Object>>();
			try {
				for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:" + CONFIG_PATH)) {
					read(r.getURL(), false);
				}
			} catch (Exception e) {
				LOGGER.error("插件配置读取失败", e);
			}
			LOGGER.info("插件数: " + plugins.size());
		}
		return plugins;
	}

	private static void read(URL url, boolean isUserDefined) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		Document doc;
		URLConnection conn = url.openConnection();
		// a republished jar of the same name must be read anew
		conn.setUseCaches(false);
		try (InputStream in = conn.getInputStream()) {
			doc = reader.read(in);
		}
		Element root = doc.getRootElement();
		List<Element> elements = new ArrayList<Element>();
		if (root.element("id") != null) {
			elements.add(root);
		} else {
			for (Object o : root.elements()) {
				elements.add((Element) o);
			}
		}
		for (Element e : elements) {
			String id = e.elementTextTrim("id");
			if (id == null || id.isEmpty()) {
				LOGGER.error("插件缺少id: " + url);
				continue;
			}
			if (plugins.containsKey(id)) {
				LOGGER.warn("插件id重复，后者覆盖前者: " + id + " (" + url + ")");
			}
			Map<String, Object> meta = new LinkedHashMap<String, Object>();
			opers.remove(id);
			for (Object o : e.elements()) {
				Element child = (Element) o;
				if ("oper".equals(child.getName())) {
					Map<String, String> oper = new LinkedHashMap<String, String>();
					for (Object c : child.elements()) {
						oper.put(((Element) c).getName(), ((Element) c).getText());
					}
					opers.put(id, oper);
				} else {
					meta.put(child.getName(), child.getText());
				}
			}
			meta.put("id", id);
			plugins.put(id, meta);
			userDefined.remove(id);
			if (isUserDefined) {
				userDefined.add(id);
			}
		}
	}

	/**
	 * For each type, its plugins as id to a copy of the metadata (an empty map for a type without
	 * plugins).
	 */
	public static synchronized Map<String, Object> listPlugins(String... types) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (String type : types) {
			result.put(type, getPlugin(type));
		}
		return result;
	}

	/** The plugins of one type, as id to a copy of the metadata. */
	public static synchronized Map<String, Object> getPlugin(String type) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Map<String, Object>> p : plugins().entrySet()) {
			if (type != null && type.equals(p.getValue().get("type"))) {
				result.put(p.getKey(), new LinkedHashMap<String, Object>(p.getValue()));
			}
		}
		return result;
	}

	/** The &lt;oper&gt; settings of a plugin; null when it has none. */
	public static synchronized Map<String, String> getOper(String id) {
		plugins();
		Map<String, String> oper = opers.get(id);
		return oper == null ? null : new LinkedHashMap<String, String>(oper);
	}

	/**
	 * Whether a plugin of that id is registered; the ones from user-defined jars count only when
	 * includeUserDefined is set.
	 */
	public static synchronized boolean validRepeatId(String id, boolean includeUserDefined) {
		return plugins().containsKey(id) && (includeUserDefined || !userDefined.contains(id));
	}

	/** Registers the plugins of a published user-defined jar, given by its URL (file:/...jar). */
	public static synchronized void scanUserDefinedJar(String jarUrl) throws Exception {
		plugins();
		read(new URL("jar:" + jarUrl + "!/" + CONFIG_PATH), true);
	}

	/** Removes a user-defined plugin. */
	public static synchronized void removeUserDefinedJar(String id) {
		if (userDefined.remove(id)) {
			plugins().remove(id);
			opers.remove(id);
		}
	}
}
