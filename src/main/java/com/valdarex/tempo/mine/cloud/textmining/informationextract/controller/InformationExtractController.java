/*
 * Exposes a POST endpoint, getColumns under the informationextract path, that binds every request
 * parameter into a map. It returns, as the response body, whatever map the injected service builds
 * from the dictionary, template and whitelist file ids. The controller has no logic of its own
 * beyond this delegation.
 */
package com.valdarex.tempo.mine.cloud.textmining.informationextract.controller;

import com.valdarex.tempo.mine.cloud.textmining.informationextract.service.IInformationExtractService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 信息抽取请求
 *
 */
@Controller
@RequestMapping("informationextract")
public class InformationExtractController {
	/**
	 * Spring injects the service bean here; this field is the controller's only state, and every
	 * request goes straight through it.
	 */
	@Autowired
	private IInformationExtractService iInformationExtractService;
	
	/**
	 * 获取字典文件、模板文件、白名单文件内容
	 */
	@RequestMapping(value = "getColumns", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getColumns(@RequestParam Map<String, Object> param) {
		
		//调用service获取字典文件、模板文件、白名单文件内容
		return iInformationExtractService.getColumns(param);
		
	}
	
}
