/*
 * Static helpers that turn JSON port descriptions into metadata objects. produce turns an array of
 * port entries into a map from code to dataset. formatMeta reads a nested object into a map from
 * port to Meta. getInPorts and getInValues split produce's map into the aligned ports and values
 * lists that setInValues takes.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.datameta.MineGraphDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

public class MetaProducer {

	private MetaProducer(){}
	
	/**
	 * Each array element supplies type, code and a meta column array. A repeated code overwrites
	 * the earlier entry.
	 */
	public static Map<String, Object> produce(String content){
		JSONArray array = JSONArray.fromObject(content);
		Map<String, Object> values = new HashMap<>();
		for (Object object : array) {
			JSONObject json = JSONObject.fromObject(object);
			String type = json.getString("type");
			String code = json.getString("code");
			JSONArray meta = json.getJSONArray("meta");
			Meta mt = new Meta();
			for (int i = 0; i < meta.size(); i++) {
				Object m = meta.get(i);
				JSONObject column = JSONObject.fromObject(m);
				// Note the crossover: the column's "desc" becomes the Attribute name and its
				// "name" becomes the label. The column's position i becomes its index.
				String name = column.getString("desc");
				String label = column.getString("name");
				String ctype = column.getString("type");
				String role = column.getString("role");
				Attribute attr = new Attribute(name, label, ctype, role, i);
				mt.addAttribute(attr);
			}
			// A dataset or graph with no columns, or any other type, is stored as null under its
			// code, so the port still exists.
			if("dataset".equals(type) && mt.getAttributes().size()>0){
				MineDataSet mDataset = new MineDataSet();
				mDataset.setMeta(mt);
				values.put(code, mDataset);
			}
			else if("graph".equals(type) && mt.getAttributes().size()>0){
				MineGraphDataSet mgDataset = new MineGraphDataSet();
				mgDataset.setMeta(mt);
				values.put(code, mgDataset);
			}
			else{
				values.put(code, null);
			}			
		}
		
		return values;
	}
	
	/**
	 * Expected shape: {port: {key: {column: {name, label, type, role, index}}}}. Only the first
	 * inner key is read, and a port whose inner object is empty is left out of the result
	 * entirely.
	 */
	public static Map<String, Meta> formatMeta(String content){
		JsonConfig config = new JsonConfig();
		// Turns off json-lib's default key exclusions so those keys are kept when parsing.
		config.setIgnoreDefaultExcludes(true);
		JSONObject json = JSONObject.fromObject(content, config);
		Map<String, Meta> metas = new HashMap<>();
		for (Object o : json.keySet()) {
			JSONObject attrs = json.getJSONObject(o.toString());
			Meta meta = new Meta();
			Object[] cs = attrs.keySet().toArray();
			if(cs.length > 0){
				Object cname = cs[0];
				JSONObject cols = attrs.getJSONObject(cname.toString());
				for (Object c : cols.keySet()) {
					JSONObject column = cols.getJSONObject(c.toString());
					String name = column.getString("name");
					String label = column.getString("label");
					String type = column.getString("type");
					String role = column.getString("role");
					int index = column.getInt("index");
					Attribute attr = new Attribute(name, label, type, role, index);
					meta.addAttribute(attr);
				}
				metas.put(o.toString(), meta);
			}
		}
		return metas;
	}
	
	/**
	 * The order follows the map's iteration order, which is unspecified for the HashMap that
	 * produce returns. getInValues therefore takes this list to keep values aligned with it.
	 */
	public static List<String> getInPorts(Map<String, Object> metas){
		List<String> ports = new ArrayList<>();
		ports.addAll(metas.keySet());
		return ports;
	}
	
	/**
	 * A port missing from the map produces a null at its position.
	 */
	public static List<Object> getInValues(Map<String, Object> metas, List<String> inPorts){
		List<Object> ports = new ArrayList<>();
		for (String port : inPorts) {
			ports.add(metas.get(port));
		}
		return ports;
	}
}
