/*
 * Returns a fixed dictionary for selected columns. The comma-separated "fields" parameter is
 * scanned, and for the column names ORDERCLASS and AREA it stores a map from localized label to
 * stored value. Each map is keyed by the fixed schema, the "index" parameter and the column name,
 * joined with dots. Any other column name adds nothing, and the whole result sits under "data".
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/webapi/testdic")
public class PaesDictionaryTestController {

	@RequestMapping("/getDictionary")
	@ResponseBody
	private Map<String,Object> getDictionary(HttpServletRequest request,@RequestParam Map<String, Object> param) {
		Map<String, Object> res = new HashMap<>();
		Map<String,Map<String,String>> data =new HashMap<>();
		try {
			String schema ="SJFX";
			String index =(String) param.get("index");
			String fields =(String) param.get("fields");
			// An absent or empty "fields" parameter leaves data empty, so the reply is
			// {"data":{}}.
			if(fields!=null && !"".equals(fields)) {
				String[] colNames = fields.split(",");
				for(int i=0; i<colNames.length; i++) {
					String col = colNames[i];
					if("ORDERCLASS".equals(col)) {
						Map<String,String> map =new HashMap<>();
						map.put(I18nUtils.getMineI18nValue("webapi_lowlevel"), "diji");
						map.put(I18nUtils.getMineI18nValue("webapi_highlevel"), "gaoji");
						map.put(I18nUtils.getMineI18nValue("webapi_midlevel"), "zhongji");
						map.put(I18nUtils.getMineI18nValue("webapi_otherlevel"), "other");
						// For example, index "orders" gives the key "SJFX.orders.ORDERCLASS".
						data.put(schema+"."+index+"."+col, map);
					}
					if("AREA".equals(col)) {
						Map<String,String> map =new HashMap<>();
						map.put(I18nUtils.getMineI18nValue("webapi_northwest"), "null");
						map.put(I18nUtils.getMineI18nValue("webapi_northeast"), "NULL");
						map.put(I18nUtils.getMineI18nValue("webapi_southwest"), "Null");
						// HashMap accepts null values, so these labels map to null rather than
						// being left out.
						map.put(I18nUtils.getMineI18nValue("webapi_southeast"), null);
						map.put(I18nUtils.getMineI18nValue("webapi_north"), null);
						map.put(I18nUtils.getMineI18nValue("webapi_south"), null);
						data.put(schema+"."+index+"."+col, map);
					}
				}
			}
			res.put("data", data);
		} catch (Exception e) {
		}

		// If anything throws before "data" is put, the exception is swallowed and an empty map is
		// returned.
		return res;

	}

}
