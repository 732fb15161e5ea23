/*
 * Builds new extraction columns from three resource files (slot dictionary, rule templates and
 * whitelist), each fetched by id from a base service URL. Their lines are then handed to an
 * InformationExtractor engine. The result map always carries a flag that starts false and becomes
 * true only when the engine returns columns. Every early exit leaves the flag false, and one of
 * them also adds a reason key.
 */
package com.valdarex.tempo.mine.cloud.textmining.informationextract.service.impl;

import com.valdarex.tempo.mine.base.utils.MineResourceUtils;
import com.valdarex.tempo.mine.cloud.textmining.informationextract.service.IInformationExtractService;
import com.valdarex.tempo.mine.writemessage.util.ServiceUrlUtils;
import com.meritit.tempo.nlp.engine.InformationExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 信息抽取服务实现类
 *
 */
@Service
public class InformationExtractService implements IInformationExtractService {
	
	/**
	 * 信息抽取
	 */
	@Override
	public Map<String, Object> getColumns(Map<String, Object> param) {

		Map<String, Object> result = new HashMap<>();
		result.put("flag", false);
		// All three ids must be present; if any is missing, the call returns flag false with no
		// reason.
		if (null == param.get("slotDictFileId") || null == param.get("ruleTemplateFileId") || null == param.get("negligibleFileId")) {
			return result;
		}
		
		//1.拼接获取资源文件内容的url
		String url = ServiceUrlUtils.extractBaseUrl();
		// Each file id is appended after this trailing slash, so id 42 gives the base URL plus
		// /mineresource/getResourceInfo/42.
		url = url + "/mineresource/getResourceInfo" + "/";
		
		//2.调用MineResourceUtils，获取字典文件、模板文件、白名单文件内容
		List<String> slotList = MineResourceUtils.getResourceContent(url + param.get("slotDictFileId"));
		List<String> patternList = MineResourceUtils.getResourceContent(url + param.get("ruleTemplateFileId"));
		// A null template list ends the call with flag false and no reason.
		if (null == patternList) {
			return result;
		}
		//对于模板行数做出限制处理，当前限制行数为200
		if (patternList.size() > 200) {
			// The reason is a message key: 201 template lines return flag false with
			// sentiment.ruleTooMuch, while exactly 200 lines pass.
			result.put("reason", "sentiment.ruleTooMuch");
			return result;
		}
		
		List<String> whiteList = MineResourceUtils.getResourceContent(url + param.get("negligibleFileId"));
		
		//3.生成新列
		InformationExtractor ie = new InformationExtractor();
		Map<String, String> newCols = ie.initialEngine(slotList,patternList,whiteList);
		
		// Both flag true and newCols are set only when the engine returns a non-null map.
		if(null != newCols){
			result.put("flag", true);
			result.put("newCols", newCols);
		}
		
		return result;
		
	}
	
}
