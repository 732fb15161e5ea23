/*
 * Resolves localized message text and whole message dictionaries for the current request, a given
 * locale, or the configured default locale, and localizes plugin descriptors by rendering them as
 * templates against those dictionaries. Every lookup goes through a Spring message-source bean
 * that is fetched lazily and kept in a static field. The locale comes from a request's session
 * attribute, falling back to a cached default read from the tempo_locale property. Dictionary keys
 * of the form prefix.name are reduced to name before being handed out, so templates and callers
 * refer to entries by the short name.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.i18n.support.TempoReloadableResourceBundleMessageSource;
import com.valdarex.tempo.plugin.PluginInit;

import java.util.Collections;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * 
 * 多语言工具类
 * 
 */
public class I18nUtils {
	
	private static Logger log=Logger.getLogger(I18nUtils.class);
	
	
	/**
	 * Filled on first use by initMessageSource from the Spring context; while that bean is
	 * unavailable it stays null and is looked up again on the next call.
	 */
	private static TempoReloadableResourceBundleMessageSource messageSource;
	
	/**
	 * 系统默认语言
	 */
	private static Locale defaultLocale=null;

	/**
	 * For each plugin group returned by PluginInit.listPlugins, localizes every plugin's
	 * descriptor and orders the plugins by their index entry. The outer map is a HashMap, so group
	 * order is not kept; only the plugins inside a group are ordered, through a LinkedHashMap
	 * filled in sorted order.
	 */
	public static Map<String,Object> listPluginbyLanguage(HttpServletRequest request,String... types) {
		Map<String,Object> m = PluginInit.listPlugins(types);
		
		Map<String,Object> result=new HashMap<>();
		for(String key:m.keySet()) {
			Map<String,Object> plg=(Map<String,Object>) m.get(key);
			Map<String,Object> plg1 = new HashMap<>();
			for(String k: plg.keySet()) {
				// Each plugin id doubles as the message type, so the plugin's own dictionary fills
				// its template.
				plg1.put(k, pluginI18n(k, (Map<String, Object>) plg.get(k), request));
			}
			
			// 按插件的index排序，没有index的排在最后
			Map<String,Object> tmpMap = new LinkedHashMap<>();
			if(plg1!=null && plg1.size()>0) {
				List<Map.Entry<String,Object>> list = new ArrayList<Map.Entry<String,Object>>(plg1.entrySet());
				Collections.sort(list,new Comparator<Map.Entry<String,Object>>() {
					public int compare(Map.Entry<String,Object> arg0, Map.Entry<String, Object> arg1) {
						Map<String, Object> value0 = (Map<String, Object>) arg0.getValue();
						Map<String, Object> value1= (Map<String, Object>) arg1.getValue();
						// A missing index counts as Integer.MAX_VALUE, so unindexed plugins sort
						// last; for example, indices 2, none and 1 give the order 1, 2, none.
						// Collections.sort is stable, so plugins with an equal index keep their
						// HashMap iteration order.
						return MapUtils.getInteger(value0, "index", Integer.MAX_VALUE) - MapUtils.getInteger(value1, "index", Integer.MAX_VALUE);
					}
				});
				
				list.iterator();
				for (Map.Entry<String,Object> entry : list) { 
					tmpMap.put(entry.getKey(), entry.getValue());
				} 
			}
			result.put(key, tmpMap);
		}
		return result;
	}


	/**
	 * 初始化多语言
	 * 
	 * @param types
	 * @return
	 */
	public static Map<String, Object> listI18n(HttpServletRequest request, String... types) {
		// Holds one entry per requested type, each with that type's short-key dictionary in the
		// request's locale; a repeated type is loaded again and overwrites the earlier entry.
		Map<String, Object> m = new HashMap<String, Object>();
		for (String typeStr : types) {
			m.put(typeStr, getI18nByType(typeStr,request));
		}
		return m;
	}

	/**
	 * 多语言换成对应语言信息判断
	 * 
	 * @param id 插件名称
	 * @param m 插件信息
	 * @param request
	 * @return Map
	 */
	@SuppressWarnings({ "unchecked" })
	private static Map<String, Object> pluginI18n(String id, Map<String, Object> m, HttpServletRequest request) {
		// The descriptor is turned into JSON text so that any FreeMarker expressions inside its
		// values are evaluated in one pass, with the plugin's dictionary exposed under the plugin
		// id as the data model.
		String str = JSONUtils.object2String(m); // 字符串是多语言的key
		// 通多模板赋值
		Map<String, Object> i18n = new HashMap<>();
		i18n.put(id, getI18nByType(id,request));
		Map<String, Object> result = new HashMap<>();
		try {
			String rs = FreeMarkerUtils.parseByStringTemplate(i18n, str);
			// The rendered text is parsed back into a TreeMap, so the descriptor's keys come out
			// in sorted order; if rendering throws, the empty map created above is returned.
			result = (Map<String, Object>) JSONUtils.json2JavaBean(rs, TreeMap.class);
			// Operation entries are merged after localization and overwrite any descriptor key of
			// the same name.
			addOper(result,id);
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @param result
	 */
	private static void addOper(Map<String, Object> result, String id) {
		// Null from PluginInit.getOper means the plugin has no operation entries, and result is
		// left untouched.
		Map<String, String> oper = PluginInit.getOper(id);
		if(oper!=null){
			for(String key:oper.keySet()){
				result.put(key, oper.get(key));
			}
		}
	}


	/**
	 * 获取当前语言下mine字典中某个key对应的值
	 * 
	 * @param label 字典key
	 * @return 字典值
	 */
	
	public static String getMineI18nValue(String label) {
		// Uses the same locale as getLocale(), including a locale without a country.
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		// The lookup uses the short key, so label is the part after the dictionary prefix, for
		// example title for mine.title.
		Map<String,Object> map =getI18nByType("mine", requestAttributes!=null ? requestAttributes.getRequest() : null);
		return map.get(label).toString();
	}
	
	/**
	 * 获取某个语言对应的键、值
	 * 
	 * @param 语言
	 * @return key和value的map数组
	 */
	public static Map<String, Object> getMineI18nByLanguage(String localeStr) {
		// Defaults to zh_CN. Only a two-part value such as en-US replaces it, so en alone or
		// en-US-x keeps zh_CN, unlike getDefaultLocale, which accepts a single language.
		Locale locale = new Locale("zh", "CN");
		if(StringUtils.isNotBlank(localeStr)){
			String[] localeStrArr = localeStr.split("-");
			if(localeStrArr.length==2){
				locale = new Locale(localeStrArr[0], localeStrArr[1]);
			}
		}
		Map<String, Object> m = getI18nByType("mine",locale);
		
		Map<String,Object> result=new HashMap<String,Object>();
		for(String key:m.keySet()){
			if(key.contains(".")){
				
				// Keeps only the text between the first and second dot, so mine.title becomes
				// title.
				result.put(key.split("\\.")[1],m.get(key));
			}else{
				log.info("字典key值不符合规范，请检查 key:"+key);
			}
		}
		return result;
	}


	/**
	 * 根据多语言类型和当前请求的语言，获取多语言多应值
	 * 
	 * @param type
	 *            静态值也可以为插件名称
	 * @param request
	 *            当前请求
	 * @return 多语言
	 */
	public static Map<String, Object> getI18nByType(String type,HttpServletRequest request) {
		
		// Applies the same short-key reduction as getMineI18nByLanguage, but with the locale taken
		// from the request's session.
		Map<String, Object> m = getI18nByType(type,  getLocale(request));
		Map<String,Object> result=new HashMap<String,Object>();
		for(String key:m.keySet()){
			if(key.contains(".")){
				result.put(key.split("\\.")[1],m.get(key));
			}else{
				log.info("字典key值不符合规范，请检查 key:"+key);
			}
		}
		return result;
	}
	/**
	 * 根据多语言类型和语言，获取多语言多应值
	 * 
	 * @param type
	 *            静态值也可以为插件名称
	 * @param locale
	 *            语言
	 * @return 多语言
	 */
	public static Map<String, Object> getI18nByType(String type, Locale locale) {
		// Never returns null. Any failure while loading the properties is logged, leaving an
		// empty map. Entries with a null key are skipped, and values are stored as strings.
		initMessageSource();
		Map<String, Object> m = new HashMap<String, Object>();
		try {
			
			// Asks for the whole property set of type in locale; a null result leaves the map
			// empty.
			Properties p=messageSource.getAllProperties(type, locale);
			if(p!=null){
				for (Object key : p.keySet()) {
					if (key != null) {
						
						
						m.put(key.toString(), p.get(key).toString());
					}
				}
			}
		}catch (Exception e) {
			log.error("加载多语言失败 type:"+type+" locale:"+locale, e);
		}
		
		return m;
	}

	/**
	 * 根据多语言类型和语言，获取多语言多应值
	 * 
	 * @param type
	 *            静态值也可以为插件名称
	 * @param language
	 *            语言
	 * @param country
	 *            国家
	 * @return 多语言
	 */
	public static Map<String, Object> getI18nByType(String type, String language, String country) {

		// Builds the locale from separate parts, so (mine, en, US) looks up the en_US dictionary.
		return getI18nByType(type, new Locale(language, country));
	}

	/**
	 * 根据key和语言获取消息
	 */
	public static String getMessage(String code, Locale lc) {
		initMessageSource();
		return messageSource.getMessage(code, lc);
	}

	/**
	 * 根据key和传入的语言与国家获取多语言值
	 * @param code
	 * @param language
	 * @param country
	 * @return
	 */
	public static String getMessage(String code, String language, String country) {

		Locale locale = new Locale(language, country);

		return getMessage(code, locale);
	}

	
	
	/**
	 * 根据key 获取对应的值
	 */
	public static String getMessage(String code, HttpServletRequest request) {
		
		return getMessage(code, getLocale(request));
	}
	
	public static String getTempoLoginTitle(HttpServletRequest request){
		String tempoVesion=Utils.getTempoVersion();
		String logoText=getMessage("sysheader.logotext", request);
		// When the version string from Utils is ai, the header text comes from
		// sysheader.ailogotext instead of sysheader.logotext.
		if(tempoVesion.equals("ai")){
			logoText=getMessage("sysheader.ailogotext", request);
		}
		return logoText;
	}

	/**
	 * 根据key 获取对应的值 自动到当前请求的session中取语言信息
	 * 
	 * @param code
	 * @return
	 */
	
	public static String getMessage(String code) {
		// Needs a request bound to the current thread, because the request attributes are cast and
		// used without a null check; getLocale() is the variant that falls back to the default
		// locale.
		HttpServletRequest request=((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		return getMessage(code, getLocale(request));
	}
	
	
	/**
	 * 系统公用字典，默认都从配置文件中获取
	 * 
	 * @param code 字典key@optional系统字典key
	 * @return 字典值
	 */
	public static String getSystemMessage(String code) {
		// Always uses the configured default locale and ignores the current request's language.
		String str=getMessage(code, getDefaultLocale());
		//如果为空，则返回key值
		str=str==null?"UNKNOW_I18N_KEY["+code+"]":str;
		
		return str;
	}

	/**
	 * 获取系统的默认语言，从配置项tempo_locale中读取，未配置时为zh_CN
	 * 
	 * @return
	 */
	public static Locale getDefaultLocale() {
		
		// The value is computed once and cached in a static field, so later changes to
		// tempo_locale are not picked up by this method.
		if(defaultLocale!=null){
			return defaultLocale;
		}
		
		String localeStr=LoadProperties.getPro("tempo_locale");
		if (StringUtils.isNotBlank(localeStr)) {
			localeStr=localeStr.trim();
			// Splits on a hyphen: zh gives a language-only locale, en-US gives en_US, and any
			// other shape such as a-b-c falls back to zh_CN.
			String[] localeItem = localeStr.split("-");
			if(localeItem.length==1){
				defaultLocale=new Locale(localeItem[0]);
			}else if(localeItem.length==2){
				defaultLocale=new Locale(localeItem[0], localeItem[1]);
			}else{
				defaultLocale = new Locale("zh", "CN");
			}
		}else {
			defaultLocale = new Locale("zh", "CN");
		}
		
		return defaultLocale;
	}

	/**
	 * 获取当前请求的语言，没有请求时返回系统默认语言
	 * 
	 * @return
	 */
	public static Locale getLocale() {
		// Outside a web request no attributes are bound, so the default locale is used.
		ServletRequestAttributes  requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		if(requestAttributes!=null){
			return getLocale(requestAttributes.getRequest());
		}else{
			return getDefaultLocale();
		}
	}

	/**
	 * 获取当前的 session的语言
	 * 
	 * @param request
	 * @return
	 */
	public static Locale getLocale(HttpServletRequest request) {
		if (request == null) {
			return getDefaultLocale();
		}
		
		// getSession() creates a session when the request has none, so the default locale is
		// chosen only when SessionLocaleResolver has not stored a locale attribute.
		HttpSession session = request.getSession();
		if (session != null && session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME) != null) {
			return (Locale) session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
		}
		
		return getDefaultLocale();
	}
	
	private static void initMessageSource(){
		if(messageSource==null){
			// Looks up the bean named messageSource through MupBeanUtils; the cast assumes that
			// bean is a TempoReloadableResourceBundleMessageSource.
			messageSource=(TempoReloadableResourceBundleMessageSource) MupBeanUtils.getBean("messageSource");
		}
		
	}
	
}
