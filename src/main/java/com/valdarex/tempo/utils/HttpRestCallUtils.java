/*
 * Wraps Jersey client calls that exchange JSON with a REST endpoint. Each call creates its own
 * Client with a 3000 ms connect timeout and a 10000 ms read timeout. It sends an application/json
 * request and, on status 200, parses the body with json-lib into a Map, or into a List for
 * requestListPost. Any other status or any exception yields null. A finally block always closes
 * the response and destroys the client.
 */
package com.valdarex.tempo.utils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class HttpRestCallUtils {
	/**
	 * 封装Jersey Client的POST方法
	 */
	public static Map requestPost(String url,Form param){
		Client client = null;
		ClientResponse res = null;
		
		try{
			client = Client.create();
			client.setConnectTimeout(3000);//timeout默认为3000毫秒
			client.setReadTimeout(10000);//timeout默认为10000毫秒
			WebResource rs = client.resource(url);
			if(null != param && param.size()>0){
				res = rs.type("application/json").post(ClientResponse.class,JSONObject.fromObject(param).toString());
			}else{
				res = rs.type("application/json").post(ClientResponse.class);
			}
			if(res.getStatus() == 200){
				String data = res.getEntity(String.class);
				// json-lib's JSONObject implements Map. A body that is not a JSON object makes
				// fromObject throw, and the catch turns that into null.
				return (Map) JSONObject.fromObject(data);
			}else{
				// Any status other than 200 returns null, including 201 or 204. Setting the
				// response status does not reach the caller.
				res.setStatus(500);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// Runs after either return, so connections are released on success as well as failure.
			if(res != null){res.close();}
			if(client != null){client.destroy();}
		}
		return null;
	}
	
	/**
	 * 封装Jersey Client的GET方法
	 * */
	public static Map requestGet(String url,Form param){
		Client client = null;
		ClientResponse res = null;

		try{
			client = Client.create();
			client.setConnectTimeout(3000);//timeout默认为3000毫秒
			client.setReadTimeout(10000);//timeout默认为10000毫秒
			WebResource rs = client.resource(url);
			if(null != param && param.size()>0){
				res = rs.queryParams(param).type("application/json").get(ClientResponse.class);
			}else{
				res = rs.type("application/json").get(ClientResponse.class);
			}
			if(res.getStatus() == 200){
				String data = res.getEntity(String.class);
				return (Map) JSONObject.fromObject(data);
			}else{
				res.setStatus(500);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(res != null){res.close();}
			if(client != null){client.destroy();}
		}
		return null;
	}
	
	/**
	 * 封装Jersey Client的POST方法
	 */
	public static Map requestPost(String url, Map param) {
		Client client = null;
		ClientResponse res = null;

		try {
			client = Client.create();
			client.setConnectTimeout(3000);// timeout默认为3000毫秒
			client.setReadTimeout(10000);// timeout默认为10000毫秒
			WebResource rs = client.resource(url);
			if (param == null) {
				param = new HashMap();
			}
			res = rs.type("application/json").post(ClientResponse.class, JSONObject.fromObject(param).toString());
			if (res.getStatus() == 200) {
				String data = res.getEntity(String.class);
				return (Map) JSONObject.fromObject(data);
			} else {
				res.setStatus(500);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
		return null;
	}
	
	
	/**
	 * 封装Jersey Client的PUT方法
	 */
	public static Map requestPut(String url, Map param) {
		Client client = null;
		ClientResponse res = null;

		try {
			client = Client.create();
			client.setConnectTimeout(3000);// timeout默认为3000毫秒
			client.setReadTimeout(10000);// timeout默认为10000毫秒
			WebResource rs = client.resource(url);
			if (param == null) {
				param = new HashMap();
			}
			res = rs.type("application/json").put(ClientResponse.class, JSONObject.fromObject(param).toString());
			if (res.getStatus() == 200) {
				String data = res.getEntity(String.class);
				return (Map) JSONObject.fromObject(data);
			} else {
				res.setStatus(500);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
			}
			if (client != null) {
				client.destroy();
			}
		}
		return null;
	}
	
	/**
	 * POST请求返回list类型
	 */
	public static List requestListPost(String url,Map param){
		Client client = null;
		ClientResponse res = null;

		try{
			client = Client.create();
			client.setConnectTimeout(3000);//timeout默认为3000毫秒
			client.setReadTimeout(10000);//timeout默认为10000毫秒
			WebResource rs = client.resource(url);
			if(param == null){
				param = new HashMap();
			}
			res = rs.type("application/json").post(ClientResponse.class,JSONObject.fromObject(param).toString());
			if(res.getStatus() == 200){
				String data = res.getEntity(String.class);
				return (List) JSONArray.fromObject(data);
			}else{
				res.setStatus(500);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(res != null){res.close();}
			if(client != null){client.destroy();}
		}
		return null;
	}
	
}
