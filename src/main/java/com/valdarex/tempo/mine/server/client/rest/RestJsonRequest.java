/*
 * Carries a skCode, a clientCode and a list of map rows. toJson renders them as one JSON object,
 * with the rows under the key "data".
 */
package com.valdarex.tempo.mine.server.client.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

/**
 * rest 传输json对象
 */
@XmlRootElement
public class RestJsonRequest {

	//在同步模式下作为认证标识
	private String skCode;
	//客户端标识
	private String clientCode;
	/**
	 * Starts empty, so toJson yields "data":[] until rows are added or the list is replaced.
	 */
	private List<Map<String,Object>> rows=new ArrayList<Map<String,Object>>();
	
	
	public String getSkCode() {
		return skCode;
	}
	public void setSkCode(String skCode) {
		this.skCode = skCode;
	}
	public String getClientCode() {
		return clientCode;
	}
	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}
	
	public String toJson(){
		JsonConfig config=new JsonConfig();
		config.setIgnoreDefaultExcludes(true);
		JSONObject json=new JSONObject();
		json.put("skCode", this.skCode);
		json.put("clientCode", this.clientCode);
		// The JSON key is "data", although the property is named rows.
		json.put("data", rows);
		return json.toString();
	}
	public List<Map<String, Object>> getRows() {
		return rows;
	}
	public void setRows(List<Map<String, Object>> rows) {
		this.rows = rows;
	}
	
	
}
