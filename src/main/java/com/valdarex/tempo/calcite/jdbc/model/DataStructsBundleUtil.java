/*
 * Converts a DataStructsBundle to and from JSON with json-lib. ser writes the bundle's bean
 * properties, and dSer parses the text and rebuilds the bundle through fromJsonObjToJava.
 */
package com.valdarex.tempo.calcite.jdbc.model;

import java.util.HashMap;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class DataStructsBundleUtil {
	public static String ser(DataStructsBundle bundle) {
		JSONObject json = JSONObject.fromObject(bundle);
		return json.toString();
	}

	public static DataStructsBundle dSer(String serStr) {
		try {
			JSONObject json = JSONObject.fromObject(serStr);
			return fromJsonObjToJava(json);
		} catch (JSONException e) {
			// Parse failures are rethrown unchecked, with the input text in the message.
			throw new RuntimeException("JSON str: " + serStr + " caused the ex:" + e.getMessage(), e);
		}
	}

	public static DataStructsBundle fromJsonObjToJava(JSONObject json) {
		DataStructsBundle bundle = new DataStructsBundle();
		// The bundle name is upper-cased, so "per_data" is stored as "PER_DATA".
		bundle.setName(json.getString("name").toUpperCase());
		bundle.setTitle(json.getString("title"));
		new HashMap<String, Object>();
		JSONObject jsonModels = json.getJSONObject("models");
		for (Object key : jsonModels.keySet()) {
			JSONObject jsb = jsonModels.getJSONObject(key.toString());
			// Mapping columns to DataStructColumn makes toBean build typed column objects. Only
			// the values under models are kept, not their keys.
			HashMap<String, Class> clasMap = new HashMap<String, Class>();
			clasMap.put("columns", DataStructColumn.class);
			DataStructModel dsm = (DataStructModel) JSONObject.toBean(jsb, DataStructModel.class, clasMap);
			bundle.addModel(dsm);
		}
		return bundle;
	}
}
