/*
 * Exposes published data-mining services over HTTP. One path-driven endpoint dispatches "execute",
 * "status" and "kill" on a service id after checking the caller's API code, the service's approval
 * and the client's authorization. Execute hands the parameters to the publish service and returns
 * an execution id. Status and kill first confirm from the run log that the execution id belongs to
 * the service, then read the stored or in-process status, or kill a matching Spark process.
 * Replies are maps with an "error" code and a localized "message"; two other endpoints only return
 * test views.
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceLogService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * @description 发布数据挖掘服务调用接口
 * 
 */
@Controller
@RequestMapping("/webapi/minews")
public class TempoMinePublishServiceApiController {

	@Autowired
	private IFlowPublishServiceService service;
	
	@Autowired
	private IMineProcessService proceesService;

	@Autowired
	private IFlowPublishServiceLogService serviceLogService;

	// 工作状态到国际化键的映射表
	private static Map<String, String> job_status = new HashMap<>();

	/**
	 * These are the only method path segments the dispatcher accepts; any other gets error 103.
	 */
	private static String[] methodNames = new String[] { "execute", "status", "kill" };

	static {
		// Keys match the status names that status() can return, including its "NOEXISTS" fallback.
		// The values are i18n keys for the status message, e.g. RUNNING maps to webapi_RUNNING.
		job_status.put("SUBMITING", "webapi_SUBMITING");
		job_status.put("SUBMITTED", "webapi_SUBMITTED");
		job_status.put("STARTING", "webapi_STARTING");
		job_status.put("RUNNING", "webapi_RUNNING");
		job_status.put("KILLED", "webapi_KILLED");
		job_status.put("FAILED", "webapi_FAILED");
		job_status.put("FINISHED", "webapi_FINISHED");
		job_status.put("NOEXISTS", "webapi_NOEXISTS");
	}

	@RequestMapping("/asynctest")
	public ModelAndView testMineServerApi() {
		// Only a view name is set for a test page; the model stays empty.
		ModelAndView m=  new ModelAndView();
		String url="/mine/test";
		m.setViewName(url);
		return  m;
	}
	
	@RequestMapping("/synctest")
	public ModelAndView testMineSyncServerApi() {
		ModelAndView m=  new ModelAndView();
		String url="/mine/synctest";
		m.setViewName(url);
		return  m;
	}

	/**
	 * @description 调用接口,包括调用，停止，查看状态 返回参数：
	 *              <p>
	 *              error 101: 未指定接口 <br/>
	 *              error 102: 未提供服务ID <br/>
	 *              error 103: 接口不存在 <br/>
	 *              error 104: 服务尚未审批通过 <br/>
	 *              error 105: 缺少eid参数 <br/>
	 *              error 106: 请求不合法 <br/>
	 *              error 107: 调用服务出错 <br/>
	 *              error 108: 停止服务出错
	 *              </p>
	 *              <p>
	 *              调用成功： {"error":"0","message":"","eid":"xxxx"} <br/>
	 *              查看状态成功： {"error":"0","message":"xxxxx","status":"xxxx"}
	 *              </p>
	 */
	@RequestMapping("/{method}/{serviceId}")
	@ResponseBody
	public Map<String, Object> execute(@PathVariable String method, @PathVariable String serviceId, @RequestParam Map<String, String> params) {
		Map<String, Object> rsMap = new HashMap<String, Object>();
		String requestId = params.get("requestId");
		String eid = params.get("eid");
		// Checks run in a fixed order and the first failure returns at once: a blank method gives
		// 101, a blank service id 102, and an unknown method 103.
		if (StringUtils.isBlank(method)) {
			rsMap.put("error", "101");
			rsMap.put("message", I18nUtils.getMineI18nValue("webapi_unspecifiedPort"));
			return rsMap;
		}
		if (StringUtils.isBlank(serviceId)) {
			rsMap.put("error", "102");
			rsMap.put("message", I18nUtils.getMineI18nValue("webapi_noServicedIdProvided"));
			return rsMap;
		}

		if (!ArrayUtils.contains(methodNames, method)) {
			rsMap.put("error", "103");
			rsMap.put("message", I18nUtils.getMineI18nValue("webapi_apinotexist"));
			return rsMap;
		}

		// A null code info means the requestId was not accepted for "flowPublishServiceInvokeApi".
		// That case skips everything below and ends in the generic 106 reply.
		TempoApiCodeInfo codeInfo = TempoApiUtil.getApiCodeInfo("flowPublishServiceInvokeApi", requestId);

		if (codeInfo != null) {
			String clientCode = codeInfo.getClientCode();
			boolean isApprivo = true;

			// Approval is checked only when business approval type 3 is enabled; otherwise every
			// service counts as approved.
			if (BusinessAudit.isEnableApprove(3)) {
				isApprivo = service.isApprivo(serviceId);
			}

			if (!isApprivo) {
				rsMap.put("error", "104");
				rsMap.put("message", I18nUtils.getMineI18nValue("webapi_fwwjgsp"));
				return rsMap;
			}

			// matchAuth ties the service to the client code taken from the API code info; a false
			// result also ends in the generic 106 reply.
			boolean flag = service.matchAuth(serviceId, clientCode);
			if (flag) {
				if ("execute".equals(method)) {
					// 调用服务
					String rs = execute(serviceId, params, clientCode);
					// A result counts as an execution id only if it is one or more word
					// characters. For example, "a1_b2" gives error 0 with that eid, while null or
					// any text with spaces or punctuation is returned as the message with error
					// 107.
					if (rs != null && rs.matches("^\\w+$")) {
						// 返回执行ID表示调用成功，否则为错误信息
						rsMap.put("error", "0");
						rsMap.put("message", "");
						rsMap.put("eid", rs);
					} else {
						rsMap.put("error", "107");
						rsMap.put("message", rs);
					}
					
					return rsMap;
				}

				// From here the method is "status" or "kill", and both need an execution id.
				if (StringUtils.isBlank(eid)) {
					rsMap.put("error", "105");
					rsMap.put("message", I18nUtils.getMineI18nValue("webapi_noEIdProvided"));
					return rsMap;
				}

				// the execution must be one of this service's (its run log carries the service id)
				FlowPublishServiceLog log = serviceLogService.getLog(eid);
				// A missing log and a log belonging to another service get the same 106 reply.
				if (log == null || !serviceId.equals(log.getServiceId())) {
					rsMap.put("error", "106");
					rsMap.put("message", I18nUtils.getMineI18nValue("webapi_requestError"));
					return rsMap;
				}

				if ("status".equals(method)) {
					// 获取状态
					String status = status(eid, params);
					// 状态返回值
					if ("106".equals(status)) {
						rsMap.put("error", "106");
						rsMap.put("message", I18nUtils.getMineI18nValue("webapi_requestError"));
					} else {
						String message = I18nUtils.getMineI18nValue(job_status.get(status));
						rsMap.put("error", "0");
						rsMap.put("message", message);
						rsMap.put("status", status);
					}
					
					return rsMap;
				}

				if ("kill".equals(method)) {
					// 停止任务
					String rs = kill(eid, params);
					// 停止任务返回的结果
					if ("0".equals(rs)) {
						rsMap.put("error", "0");
						rsMap.put("message", I18nUtils.getMineI18nValue("webapi_STOPPED"));
					} else {
						rsMap.put("error", "108");
						rsMap.put("message", rs);
					}
					return rsMap;
				}
			}
		}
		
		
		// Reached only when the code info is null or matchAuth fails, because every accepted
		// method returns earlier.
		rsMap.put("error", "106");
		rsMap.put("message", I18nUtils.getMineI18nValue("webapi_requestError"));

		return rsMap;
	}

	private String execute(String serviceId, Map<String, String> params, String clientCode) {
		// Delegates directly; the result is either an execution id or error text, told apart by
		// the caller.
		return service.execute(serviceId, params, clientCode);
	}

	public String status(@PathVariable String exeId, @RequestParam Map<String, String> params) {
		// The requestId is validated again under the same API code. The stored execution status is
		// used first, then the live process's status name, and "NOEXISTS" when neither is found.
		String result = null;
		Map<String, String> param = new HashMap<String, String>();
		String requestId = params.get("requestId");
		if (TempoApiUtil.validRequestId("flowPublishServiceInvokeApi", requestId)) {
			param.put("exid", exeId);
			AppInfo info = proceesService.getExecuteStatus(param);
			if (info != null) {
				result = info.getStatus();
			} else {
				// 到进程管理器里面去查找
				MineProcess process = TempoJobProcessManager.getProcessesInAll(exeId);
				if (process != null) {
					MineProcess.EPROCESS_STATUS status = process.getProcessStatus();
					result = status.name();
				} else {
					result = "NOEXISTS";
				}
			}
			return result;
		}

		return "106";

	}

	/**
	 * 返回值说明： 0 代表成功 <br/>
	 * 其他为错误信息
	 * 
	 * @param exeId
	 * @param params
	 * @return
	 */
	public String kill(@PathVariable String exeId, @RequestParam Map<String, String> params) {
		// The requestId is validated again under the same API code before any process is touched.
		String requestId = params.get("requestId");
		if (TempoApiUtil.validRequestId("flowPublishServiceInvokeApi", requestId)) {
			Map<String, MineProcess> ps = TempoJobProcessManager.getAllProcesses();
			if (ps != null && ps.size() > 0) {
				Set<String> keySet = ps.keySet();
				for (String key : keySet) {
					// Keys are matched by prefix, so eid "e12" matches a key "e12-0". Only the
					// first match in the key set's iteration order is killed, and the method
					// returns right after.
					if (key.startsWith(exeId)) {
						try {
							SparkSubmitterProxy.kill(key);
							return "0";
						} catch (Exception e) {
							e.printStackTrace();
							// A failed kill returns the exception's text, which the caller passes
							// back with error 108.
							return e.toString();
						}
					}
				}
				// No key starts with the execution id; the reply is the same text as for a null or
				// empty process map.
				return I18nUtils.getMineI18nValue("webapi_NOEXISTS_STOPPED");
			}else {
				return I18nUtils.getMineI18nValue("webapi_NOEXISTS_STOPPED");
			}
		}

		// The requestId was not accepted, so the localized request-error text is returned instead
		// of "0".
		return I18nUtils.getMineI18nValue("webapi_requestError");
	}
}
