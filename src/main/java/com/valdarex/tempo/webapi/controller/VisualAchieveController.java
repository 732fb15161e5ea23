/*
 * Two POST endpoints pass a user's query to the visual achieve service, one to list and one to
 * listCollect. Each validates requestId under its own API code, requires a non-blank userId, and
 * otherwise returns the service's map unchanged. Failures reply with "success" false and a fixed
 * Chinese "msg" text rather than a localized one.
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.webapi.visualachieve.service.IVisualAchieveService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/webapi/visual/achieve")
public class VisualAchieveController {

	@Autowired
	private IVisualAchieveService visualAchieveService;

	@RequestMapping(value = "list", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> get(@RequestParam Map<String, Object> param, HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		String requestId = (String) param.get("requestId");
		String userId = (String) param.get("userId");

		// This endpoint uses "systemGetVisualAchieveApi", while collect uses
		// "systemGetVisualCollectApi", so a requestId accepted for one need not be accepted for
		// the other.
		if (!TempoApiUtil.validRequestId("systemGetVisualAchieveApi", requestId)) {
			String msg = "请求不合法,请检查请求头信息";
			result.put("success", false);
			result.put("msg", msg);
			return result;
		}
		// A whitespace-only userId such as "  " trims to "" and is rejected. The check comes after
		// the requestId check, so an invalid requestId is reported first.
		if (userId == null || "".equals(userId.trim())) {
			result.put("success", false);
			result.put("msg", "请求参数[userId]为空");
			return result;
		}
		// The whole parameter map, requestId included, goes to the service, and its reply is
		// returned as is.
		return visualAchieveService.list(param);
	}

	@RequestMapping(value = "collect", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getCollect(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		String requestId = (String) param.get("requestId");
		String userId = (String) param.get("userId");

		if (!TempoApiUtil.validRequestId("systemGetVisualCollectApi", requestId)) {
			String msg = "请求不合法,请检查请求头信息";
			result.put("success", false);
			result.put("msg", msg);
			return result;
		}
		// Same blank-userId rule as the list endpoint, again checked only after requestId passes.
		if (userId == null || "".equals(userId.trim())) {
			result.put("success", false);
			result.put("msg", "请求参数[userId]为空");
			return result;
		}
		// The collect query likewise receives the full parameter map unchanged.
		return visualAchieveService.listCollect(param);
	}
}
