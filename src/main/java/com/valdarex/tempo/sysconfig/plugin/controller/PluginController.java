/*
 * Serves plugin data from PluginCache. loadPlugins returns cached entries for a comma-separated
 * list of names without filling the cache. listVisualPlugins fills the "graph" entry for the
 * request locale on a miss, then renders the cached template with that entry's MD5 and the locale
 * and writes the result as JavaScript. parseTemp renders and outTemp writes, and a null value
 * carries a failure from one to the other.
 */
package com.valdarex.tempo.sysconfig.plugin.controller;

import com.valdarex.tempo.sysconfig.plugin.cache.PluginCache;
import com.valdarex.tempo.utils.FreeMarkerUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({ "plugin" })
public class PluginController {
	/* 加载指定插件 */
	@RequestMapping(value = { "/loadPlugins" }, method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> listPlugins(HttpServletRequest request, String type) {
		// type must be non-null. "graph,table" yields keys "graph" and "table", and any name not
		// yet cached maps to null.
		String[] tps = type.split(",");
		Locale loc = request.getLocale();
		Map<String,Object> result = new HashMap<String, Object>();
		for(String t : tps){
			result.put(t, PluginCache.get(t, loc));
		}
		return result;
	}

	/* 加载可视化插件 */
	@RequestMapping({ "/listVisualPlugins" })
	public void listVisualPlugins(HttpServletRequest request, HttpServletResponse resp) {
		String type = "graph";
		Locale loc = request.getLocale();
		Map<String, String> contentMd5 = new HashMap<String, String>();
		if (!PluginCache.isExist(type, loc)) {
			Map<String, Object> plugins = I18nUtils.listPluginbyLanguage(request, new String[] { type });
			// The cast expects the "graph" value of the I18nUtils result to be a map.
			PluginCache.add(type, loc, (Map<String, Object>) plugins.get(type));
		}
		// Only the MD5 reaches the template, not the content, as JSON such as {"graph":"<md5>"}.
		contentMd5.put(type,PluginCache.get(type, loc).get("md5").toString());
		outTemp(resp, parseTemp(loc.toString(), contentMd5));
	}

	private void outTemp(HttpServletResponse resp, String temp) {
		try {
			// parseTemp returns null when rendering fails, and that becomes a 500 response.
			if (temp == null) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			resp.setContentType("application/javascript;charset=utf-8");
			ServletOutputStream os = resp.getOutputStream();
			os.write(temp.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@RequestMapping(value = { "/listMinePlugins" }, method = RequestMethod.POST)
	@ResponseBody
	public String listMinePlugins() {
		return null;
	}

	private String parseTemp(String loc, Map<String, String> contentMd5) {
		String temp = PluginCache.getTemplate();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("contentMd5", JSONUtils.object2String(contentMd5));
		result.put("locale", loc);
		try {
			return FreeMarkerUtils.parseByStringTemplate(result, temp);
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an exception; outTemp turns the null into an error response.
		return null;
	}

}
