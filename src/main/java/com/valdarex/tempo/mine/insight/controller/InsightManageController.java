/*
 * Exposes two POST endpoints under insightServer, and each returns its result as the response
 * body. The write path decodes the request parameters, copies them onto a new InsightInfo and asks
 * the service to save it, then answers true or false. The read path passes the parameters to the
 * service and returns the entity it finds.
 */
package com.valdarex.tempo.mine.insight.controller;

import com.valdarex.tempo.mine.base.utils.MeritKeyUtils;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.mine.insight.service.IInsightService;
import com.valdarex.tempo.utils.BeanToMapUtil;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("insightServer")
public class InsightManageController {

	private static final Logger LOGGER = Logger
			.getLogger(InsightManageController.class);

	@Autowired
	private IInsightService insightService;

	@RequestMapping(value = "/writeInsightInfo", method = RequestMethod.POST)
	@ResponseBody
	public Object writeMineServerInfo(@RequestParam Map<String, Object> paramsMap) {
		boolean flag = false;
		// The map returned by the decoder replaces the request map, so only its entries reach the
		// bean conversion.
		paramsMap = MeritKeyUtils.decodeParamsWithPriKey(paramsMap);
		try {
			InsightInfo mineInfo = (InsightInfo) BeanToMapUtil.convertMap2Bean(
					InsightInfo.class, paramsMap);
			flag = insightService.saveInsightInfo(mineInfo);
		} catch (IllegalAccessException e) {
			LOGGER.error(e.getMessage(), e.getCause());
		} catch (InstantiationException e) {
			LOGGER.error(e.getMessage(), e.getCause());
		} catch (InvocationTargetException e) {
			LOGGER.error(e.getMessage(), e.getCause());
		} catch (IntrospectionException e) {
			LOGGER.error(e.getMessage(), e.getCause());
		}
		return flag;
	}

	@RequestMapping(value = "/getInsightInfo", method = RequestMethod.POST)
	@ResponseBody
	public InsightInfo getInsightInfo(@RequestParam Map<String, Object> params) {
		// Unlike the write endpoint, the parameters go to the service exactly as received.
		return insightService.getInsightInfo(params);
	}
}
