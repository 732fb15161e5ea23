/*
 * Posts to a URL with no parameters and turns a JSON array response into a list of strings.
 */
package com.valdarex.tempo.mine.base.utils;

import com.valdarex.tempo.utils.HttpClientUtils;

import java.util.List;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;

public class MineResourceUtils {
	
	public static List<String> getResourceContent(String url) {
		String response = HttpClientUtils.httpPost(url, null);
		
		// A blank response or an empty array gives null, never an empty list.
		if(StringUtils.isNotBlank(response)) {
			JSONArray ja = JSONArray.fromObject(response);
			if(ja.size() > 0) {
				return (List<String>)JSONArray.toList(ja);
			}
		}
		
		return null;
	}
}
