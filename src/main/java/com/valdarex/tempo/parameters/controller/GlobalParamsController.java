/*
 * Serves the global-parameter pages and the endpoints behind them. Stored configs are read and
 * updated through IConfigManagerService, and each update is logged as one system-config entry
 * listing every key and value sent. Two GET endpoints return JavaScript that sets window globals,
 * one holding the org code rule and one holding a JSON object of whitelisted LoadProperties
 * entries. That JSON is built on the first call and kept in paramJson for later calls.
 */
package com.valdarex.tempo.parameters.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description <p>系统配置-全局参数</p>
 */
@Controller
@RequestMapping("globalparams")
public class GlobalParamsController {
	/**
	 * Whitelist for getParam: a property key that is not listed here is never sent to the browser.
	 */
	private static final String[] PERMIT_PARAM = new String[]{"tempo_visul_download_switch", "tempo_visul_offline_download_approve", "tempo_org_code_rule", "tempo_security_outSysAddr",
			"tempo_product_model", "tempo_pazq_bic_url", "tempo_pazq_setting", "tempo_enable_saveas_my_analyze", "tempo_achieve_publish_isanon"};
	/**
	 * Null until the first getPlatformParam request fills it. Nothing resets it, so property
	 * changes made after that point are not reflected.
	 */
	private String paramJson = null;

	@RequestMapping(value = "view/{page}")
	public ModelAndView view(HttpServletRequest request, @PathVariable String page) {

		// Rejects names holding "..", "/" or "\\" before the name is joined into the view path, so
		// the view stays one segment under /parameters/view/.
		if (page == null || page.contains("..") || page.contains("/") || page.contains("\\")) {
			throw new IllegalArgumentException("Invalid page name");
		}
		ModelAndView m = new ModelAndView();
		m.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{"parameters"})).toString());
		m.setViewName("/parameters/view/" + page);
		return m;
	}

	@Autowired
	private IConfigManagerService configManagerService;

	/**
	 * 获取tempo参数信息
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "getTempoParams", method = RequestMethod.POST)
	@ResponseBody
	public List<ConfigBean> getTempoParams(@RequestParam Map params) {

		// The request params are ignored. The DAO appends "%", so this returns every stored config
		// whose key begins with "tempo".
		return configManagerService.listConfigLikeKey("tempo");
	}

	/**
	 *
	 * @param params param包含参数keys和values，key和value编成json
	 * @return
	 */
	@RequestMapping(value = "updataTempoParams", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateTempoParams(@RequestParam Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();

		// data is a JSON array such as [{"key":"a","value":"1"},{"key":"b","value":"2"}]. The
		// update runs before the log text is built.
		String data = (String) params.get("data");
		List<Map<String, Object>> configs = (List<Map<String, Object>>) JSONUtils.json2JavaBean(data, List.class);
		boolean flag = configManagerService.updateConfig(configs);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < configs.size(); i++) {
			Map<String, Object> map = configs.get(i);
			sb.append(map.get("key") + " = " + map.get("value") + ",");

		}
		String msg=sb.toString();
		// Drops the trailing comma, so the example above yields "a = 1,b = 2". An empty list
		// leaves msg empty and skips the cut.
		if (msg.length() > 0) {
			msg=msg.substring(0, msg.length()-1);
		}
		if (flag) {
			result.put("msg", "succeed");
		} else {
			result.put("msg", "fail");
		}
		// Logged whether or not the update succeeded, with the outcome passed as "1" or "0".
		LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.parameters_tip_1"),new Object[]{msg}), "2",flag?"1":"0",
				"logmanagement.funcmodule_sysmanage_param" , 0));

		return result;
	}

	@RequestMapping(value = "getOrgCodeRule", method = RequestMethod.GET)
	@ResponseBody
	public void getOrgCodeRule(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/javascript;charset=utf-8");
			ServletOutputStream os = resp.getOutputStream();
			// 服务端只负责把规则传过去，校验交给客户端
			String rule = LoadProperties.getProp().get("tempo_org_code_rule");
			// The rule is escaped for an ECMAScript string literal, so quotes or backslashes in it
			// cannot end the quoted value early.
			String script = "(function(){ window.tempoOrgCodeRule = '" + StringEscapeUtils.escapeEcmaScript(rule) + "'}());";
			os.write(script.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取tempo服务端配置参数给客户端使用
	 * @param req
	 * @param resp
	 */
	@RequestMapping(value = "getPlatformParam", method = RequestMethod.GET)
	@ResponseBody
	public void getTempoParam(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.setContentType("application/javascript;charset=utf-8");
			if (null == paramJson) {
				paramJson = getParam();
			}
			String script = "(function(){ window.platformParam = " + paramJson + "}());";

			ServletOutputStream os = resp.getOutputStream();
			os.write(script.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getParam() {
		Map<String, Object> param = new HashMap<String, Object>();

		Map<String, String> prop = LoadProperties.getProp();
		Set<String> keySet = prop.keySet();
		for (String key : keySet) {
			if (ArrayUtils.contains(PERMIT_PARAM, key)) {
				Object value = prop.get(key);
				// Turns the strings "true" and "false" into Booleans so the client gets JSON
				// booleans: tempo_visul_download_switch=true becomes true, while other values stay
				// strings.
				if("true".equals(value)){
					value = true;
				}else if("false".equals(value)){
					value = false;
				}
				param.put(key, value);

			}
		}
		return JSONUtils.object2String(param);
	}

}
