/*
 * Exposes two endpoints under "dataPackageOuter" that return lists of maps as the response body.
 * One returns the table relations of a directory. The other returns the columns of a set of
 * tables. Both pass their work to the service.
 */
package com.valdarex.tempo.datasource.datapackage.controller;

import com.valdarex.tempo.datasource.datapackage.service.IDataPackageOuterService;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dataPackageOuter")
public class DataPackageOuterController {
	
	@Autowired
	private IDataPackageOuterService dataPackageService;

	/**
	 * 获取目录下表关联
	 * @param id
	 * @return
	 */
	@RequestMapping("getTableRelByDirectionId")
	@ResponseBody
	public List<Map<String, Object>> getTableRelByDirectionId(@RequestParam String id){
		return dataPackageService.getTableRelByDirectionId(id);
	}
	
	
	/**
	 * 通过表的ID数组，获取所有表的字段，末尾处根据表ID，获取到相应的表名称
	 * @param paramStr
	 * @return
	 */
	@RequestMapping("getColsByTableIds")
	@ResponseBody
	public List<Map<String, Object>> getColsByTableIds(@RequestParam String paramStr){
		// paramStr must be a JSON object. Its "tableIds" array and its "datasourceCode" value are
		// read below.
		Map<String, Object> params = (Map<String, Object>) JSONUtils.json2JavaBean(paramStr, Map.class);
		Object tableIdObjs = params.get("tableIds");
		// If the "tableIds" key is missing, this returns null instead of an empty list.
		if(tableIdObjs==null) return null;
		List<String> tableIds = (List<String>) tableIdObjs;
		// String.valueOf turns a missing datasourceCode into the text "null", not a null
		// reference.
		String datasourceCode = String.valueOf(params.get("datasourceCode"));
		return dataPackageService.getColsByTableIds(tableIds, datasourceCode);
	}
	
}
