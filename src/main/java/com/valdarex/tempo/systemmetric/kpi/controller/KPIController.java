/*
 * Exposes one diagnostic endpoint that gathers every system and application metric from the
 * injected facade service into a single map. Each request calls the service getters one after
 * another, so the response-time and database-time figures are measured during the same request.
 * Each value is then labelled with a Chinese display name. Nothing is cached, so every call
 * re-runs all underlying queries.
 */
package com.valdarex.tempo.systemmetric.kpi.controller;

import com.valdarex.tempo.systemmetric.kpi.service.IKPIFacadeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 系统run评价指标Action
 */
@Controller
@RequestMapping(value = "/metric/test/action")
public class KPIController {
	/**
	 * Same facade the audit controller uses, injected by type.
	 */
	@Autowired
	private IKPIFacadeService metricService;
	
	/**
	 * Mapped relative to the class-level path, so the full path is /metric/test/action/test.
	 */
	@RequestMapping(value = "test")
	@ResponseBody
	public Map<String, Object> test(){
		/** 注册人数 */
		long zhucers = metricService.getBusinessUserRegNum();
		/** 在线人数 */
		long zxrs = metricService.getBusinessSystemOnlineNum();
		/** 日登陆人数 */
		long rdlrs = metricService.getBusinessDayLoginNum();
		/** 累计访问人数 */
		long ljfwrs = metricService.getBusinessVisitCount();
		/**页面会话数*/
		long ymhhs = metricService.getBusinessSystemSessionNum();
		/** 系统服务响应时长 */
		long xtxysj = metricService.getBusinessSystemResponseTime();
		/** 系统服务健康时长 */
		long jkyxsj = metricService.getBusinessSystemRunningTime();
		/**数据库平均响应时长*/
		long dbtime = metricService.getBusinessSystemDBTime();
		/**业务应用系统占用表空间大小*/
		double bkj = metricService.getBusinessDataTableSpace();
		/**日登陆明单*/
		List<Map<String, Object>> rdlmd = metricService.getBusinessSystemLoginRoll();
		/**在线人员明单*/
		List<Map<String, Object>> zxrymd = metricService.getBusinessSystemOnlineRoll();
		/** 工程构建数 */
		long gcgjs = metricService.getProjectNum();
		/** 可视化业务主题数 */
		long kshywzts = metricService.getVisualTopicsNum();
		/** 可视化场景数 */
		long kshcjs = metricService.getVisualSceneNum();
		/** 挖掘业务主题数 */
		long wjywzts = metricService.getDataMiningTopicsNum();
		/** 挖掘模型流数 */
		long wjmxls = metricService.getDataMiningFlowNum();
		/**可视化场发布数*/
		long kshcjfbs = metricService.getPublishVisualSceneNum();
		/**流程发布数*/
		long lcfbs = metricService.getPublishDataMiningFlowNum();
		/**可视化访问量*/
		long kshjfwl = metricService.getVisulSceneVisitedNum();
		/**流程运行量*/
		long lcyxl = metricService.getDataMiningFlowRunningNum();
		/**可视化成果访问覆盖率*/
		double fgl = metricService.getVisualSceneVisitedCoverageRate();
		// A HashMap, so the serialized key order need not follow the put order below.
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Twenty-one entries are stored, one per value fetched above; each variable appears under
		// exactly one label.
		map.put("注册人数", zhucers);
		map.put("在线人数", zxrs);
		map.put("日登陆人数", rdlrs);
		map.put("累计访问人数", ljfwrs);
		map.put("页面会话数", ymhhs);
		map.put("系统服务响应时长", xtxysj);
		// The health-duration value is stored under a shorter label than the one in its fetch
		// comment.
		map.put("系统健康时长", jkyxsj);
		// Table space is a double, unlike the long counts around it; it comes back as 0 for
		// non-MySQL databases.
		map.put("业务应用系统占用表空间大小", bkj);
		map.put("数据库平均响应时长", dbtime);
		map.put("日登陆人员名单", rdlmd);
		map.put("在线人员名单", zxrymd);
		map.put("工程构建数", gcgjs);
		map.put("可视化业务主题数", kshywzts);
		map.put("可视化场景构建数", kshcjs);
		map.put("挖掘业务主题构建数", wjywzts);
		map.put("挖掘模型流数", wjmxls);
		// The flow publish count is labelled here as the mining-model publish count.
		map.put("挖掘模型发布数", lcfbs);
		map.put("可视化场景访问量", kshjfwl);
		map.put("挖掘模型运行量", lcyxl);
		// Scene publish count is put after the mining entries; with a HashMap that placement does
		// not affect the output.
		map.put("可视化场景发布数", kshcjfbs);
		// Coverage rate is a percentage, not a fraction, as computed by the DAO.
		map.put("可视化成果访问覆盖率", fgl);
		return map;
	}
}
