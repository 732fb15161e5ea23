/*
 * Serves a POST endpoint that parses the modelInfos request parameter as a JSON array and returns
 * one map per entry, in input order. Each map holds the entry's code and, when a theme.dic file
 * exists under the entry's url on local disk or through HdfsUtil, its text under info, with the
 * local file read first.
 */
package com.valdarex.tempo.mine.cloud.io.mergemodel;

import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("mergemodel")
public class MergemodelController {
	
	@RequestMapping(value = "getmodel", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String,Object>> getModel(@RequestParam Map<String,Object> param){
		String modelInfos = (String)param.get("modelInfos");
		List<Map<String,Object>> rsList = new ArrayList<Map<String,Object>>();
		JSONArray modelInfoArr = JSONArray.fromObject(modelInfos);
		for(int i=0;i<modelInfoArr.size() ;i ++){
			Map<String,Object> map = new HashMap<String,Object>();
			JSONObject jo = (JSONObject)modelInfoArr.get(i);
			String code = (String)jo.get("code");
			map.put("code", code);
			String path = (String)jo.get("url");
			// For url "/m1" on a Unix host this gives "/m1/theme.dic", the one string used for
			// both the local and the HDFS lookup.
			String filePath = path +File.separator+"theme.dic";
			File file = new File(filePath);
			try {
				if(file.exists() || HdfsUtil.pathIsExist(filePath)){
					String tmldaModelInfo = "";
					if(file.exists()){
						tmldaModelInfo = FileUtils.readFileToString(file, "utf-8");
					}else{
						tmldaModelInfo = HdfsUtil.readContent(filePath,"utf-8");
					}
					map.put("info", tmldaModelInfo);
				}
			} catch (Exception e) {
				//若读取失败，仍向结果添加一条不含info的记录
			} finally{
				// Adding in finally keeps the result as long as the input, even when neither
				// location has the file.
				rsList.add(map);
			}
		}
		return rsList;
	}
}
