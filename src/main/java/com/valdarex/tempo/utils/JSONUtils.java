/*
 * Wraps Jackson to convert between JSON text and Java objects, creating a fresh ObjectMapper on
 * each call and turning any failure into a logged or printed null instead of an exception.
 */
package com.valdarex.tempo.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

/**
 * jackson转MAP或List封装类
 */
@SuppressWarnings("unchecked")
public class JSONUtils {

	
	private static Logger log = Logger.getLogger(JSONUtils.class);
	
	/**
	 * json字符串转任意的javaBean类型
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static <T> T json2JavaBean(String jsonStr, @SuppressWarnings("rawtypes") Class cls) {
		ObjectMapper objectMapper = new ObjectMapper();
		// Unknown JSON properties are ignored rather than failing the mapping.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Object result=null;
		try {
			result = objectMapper.readValue(jsonStr, cls);
		} catch (Exception e) {
			log.error(jsonStr);
			log.error(e.getMessage(),e);
		}
		// The cast is unchecked, so a caller expecting a type other than cls only fails where it
		// uses the result.
		return (T) result;
	}
	
	/**
	 * 提交的请求的json字符串转任意的javaBean类型,单引号也可以转
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static <T> T requestJson2JavaBean(String jsonStr, @SuppressWarnings("rawtypes") Class cls) {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Also accepts single-quoted names and strings, such as {'a':'b'}.
		objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		Object result=null;
		try {
			result = objectMapper.readValue(jsonStr, cls);
		} catch (Exception e) {
			log.error(jsonStr);
			log.error(e.getMessage(),e);
		}
		return (T) result;
	}
	
	public static String object2String(Object obj) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			// A serialization failure yields null.
			return null;
		}
	}

}
