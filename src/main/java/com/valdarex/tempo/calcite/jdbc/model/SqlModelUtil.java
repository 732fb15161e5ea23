/*
 * Serializes SqlModel and SqlParams to JSON with json-lib and reads them back by hand.
 * createSqlModelFromSqlOrJson accepts either such JSON or plain SQL text.
 */
package com.valdarex.tempo.calcite.jdbc.model;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * SqlModel的json 序列化,反序列化工具类
 */
public class SqlModelUtil {
	private static final Logger LOGGER = Logger.getLogger(SqlModelUtil.class);

	public static String ser(SqlModel model) {
		JSONObject json = JSONObject.fromObject(model);
		return json.toString();
	}

	public static String serParams(SqlParams params) {
		JSONObject json = JSONObject.fromObject(params);
		return json.toString();
	}

	public static SqlModel dSer(String queryStr) {
		JSONObject json = JSONObject.fromObject(queryStr);
		return fromJsonObjToJava(json);
	}

	public static SqlParams sqlParamsDSer(String paramsStr) {
		JSONObject json = JSONObject.fromObject(paramsStr);
		return fromJsonObjToSqlParamsJava(json);
	}

	/**
	 * Needs the sql, limitBegin and limitEnd keys; params and httpHeads are each read as a
	 * serialized SqlParams.
	 */
	private static SqlModel fromJsonObjToJava(JSONObject json) {
		SqlModel sqlModel = new SqlModel();
		sqlModel.setSql(json.getString("sql"));
		sqlModel.setLimitBegin(json.getInt("limitBegin"));
		sqlModel.setLimitEnd(json.getInt("limitEnd"));
		JSONObject jsobj = json.getJSONObject("params");
		JSONObject httpHeads = json.getJSONObject("httpHeads");
		if (jsobj != null) {
			SqlParams sp = fromJsonObjToSqlParamsJava(jsobj);
			sqlModel.setParams(sp);
		}
		if (httpHeads != null) {
			SqlParams spHeader = fromJsonObjToSqlParamsJava(httpHeads);
			sqlModel.setHttpHeads(spHeader);
		}
		return sqlModel;
	}

	/**
	 * Expects the map under the object's own params key, two levels deep. For example,
	 * {"params":{"PER_DATA":{"id":"7"}}} becomes addParam("PER_DATA", "id", "7"). Inside a full
	 * SqlModel this sits one level lower, as params.params.
	 */
	private static SqlParams fromJsonObjToSqlParamsJava(JSONObject json) {
		SqlParams sqlParams = new SqlParams();
		JSONObject jsobj = json.getJSONObject("params");
		for (Object key : jsobj.keySet()) {
			JSONObject jsobjKey = jsobj.getJSONObject(key.toString());
			for (Object key1 : jsobjKey.keySet()) {
				sqlParams.addParam(key.toString(), key1.toString(),
						jsobjKey.getString(key1.toString()));
			}
		}
		return sqlParams;
	}

	public static SqlModel createSqlModelFromSqlOrJson(String sql) {
		SqlModel sm = null;
		try {
			sm = SqlModelUtil.dSer(sql);
		} catch (JSONException e) {
			LOGGER.info(e.getMessage());
			sm = new SqlModel();
			sm.setSql(sql);
		}
		return sm;
	}
}
