/*
 * Runs scheduled workflow jobs. executeJob reads the job's JSON "data" entry, collects the
 * "flow_current" id from each entry of its "flowsInJob" list, and passes them with any
 * "flowsParam" to invokeFlowExecute. That method loads each published flow and fills in any
 * missing userName, projectName and analyseName attributes on its process element. It then writes
 * a fresh execution id, the job id, the log id and the parameters into the XML, and starts all
 * flows together through MineExecuteJobManager. If starting fails, the job returns false.
 */
package com.valdarex.tempo.designer.mine.publish.service.job;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishObjectService;
import com.valdarex.tempo.designer.mine.publish.service.MineExecuteJobManager;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.designer.mine.utils.FlowXMLUtil;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

/**
 * 调度
 */
public class FlowJob extends BaseJob {

	private static Logger logger = Logger.getLogger(FlowJob.class);

	/**
	 * 运行工作流
	 */
	private boolean invokeFlowExecute(String logid, String jobId,
			String triggerId, List<String> flows, Map flowsParam) {
		IFlowPublishObjectService publishService = MupBeanUtils
				.getBean(IFlowPublishObjectService.class);

		// 获取包含runid的job内容
		String[] flowXMLs = new String[flows.size()];
		// flowEids and flowXMLs are parallel by index: entry i of each belongs to flows.get(i),
		// and the manager receives both arrays in that order.
		String[] flowEids = new String[flows.size()];
		// One map is shared across every flow's XML rewrite in this run, so whatever a rewrite
		// stores in it carries over to the flows after it.
		Map<String, String> temp = new HashMap<String, String>();
		for (int i = 0; i < flows.size(); i++) {
			// Each flow gets its own UUID execution id, even when it has no content.
			String exeid = IDGenerator.getUUID();
			flowEids[i] = exeid;
			FlowPublishObject fObj = publishService
					.getJobFlowObject(flows.get(i));

			String flowXML = fObj.getContent();

			// When the published object has no content, the XML stays null and goes to the manager
			// unchanged.
			if (flowXML != null) {

				List params = null;
				if (flowsParam != null) {
					// Parameters are looked up by flow id, so a flow that is missing from
					// flowsParam gets null.
					params = (List) flowsParam.get(flows.get(i));
				}

				// The attributes are filled on the element before the rewrite serializes it, so
				// they appear in the XML string.
				Element process = FlowXMLUtil.getFlowXML(flowXML);
				// 兼容工作流没有监控参数
				comaptiableProcessMonitor(
						publishService.getResourceService(), fObj, process);

				flowXML = FlowXMLUtil.modifyFlowExeidAndParamWithXMLStr(
						process, exeid, jobId, logid, params, temp);
			}
			logger.debug("job xml : " + flowXML);

			flowXMLs[i] = flowXML;
		}

		MineExecuteJobManager jobManager = MupBeanUtils
				.getBean(MineExecuteJobManager.class);
		try {
			// If starting the run throws an exception, it is printed and the method returns false.
			return jobManager.startExecute(logid, jobId, flowEids, flowXMLs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private void comaptiableProcessMonitor(IResourceService resourceService,
			FlowPublishObject fObj, Element process) {
		try {

			// Each attribute is filled only when absent, so a value already in the XML is kept.
			// userName comes from the author's user record, projectName from the project id, and
			// analyseName from the theme resource's name.
			if (process.attribute("userName") == null) {
				IPFUserInfoService userService = MupBeanUtils
						.getBean(IPFUserInfoService.class);
				// 发布者
				String pubUser = userService.getUserById(fObj.getAuthor())
						.getUserName();
				process.addAttribute("userName", pubUser);
			}

			if (process.attribute("projectName") == null) {
				// 发布者所处项目
				String projId = fObj.getProjectId();
				IMineService minDao = MupBeanUtils
						.getBean(IMineService.class);
				// 项目名称
				String projName = minDao.queryProjectNameByProjectId(projId);
				process.addAttribute("projectName", projName);
			}

			if (process.attribute("analyseName") == null) {
				String themeId = fObj.getThemeId();
				TempoResource trT = resourceService
						.getResourceById(themeId);
				// 主题名称
				String themeName = trT.getName();
				process.addAttribute("analyseName", themeName);
			}
		} catch (Exception e) {
			// A failed lookup is logged and stops the filling of later attributes, but the flow
			// still runs.
			logger.error(e.getMessage(), e);
		}

	}

	@Override
	public boolean executeJob(JobExecutionContext context, String logid) {

		Map jobDataMap = context.getJobDetail().getJobDataMap();
		// Without a "data" entry the job does nothing and returns false.
		if (jobDataMap != null && jobDataMap.get("data") != null) {

			// 获取验证数据
			String paramStr = jobDataMap.get("data").toString();
			Map param = (Map) JSONUtils.json2JavaBean(paramStr, Map.class);

			// 获取工作流
			Object flowIds = param.get("flowsInJob");
			Trigger trigger = context.getTrigger();
			// jobId is the name of the trigger's job key, and it is later written into each flow's
			// XML.
			String jobId = trigger.getJobKey().getName();
			String triggerId = trigger.getKey().getName();
			if (flowIds != null) {
				List<Map<String, String>> flows = (List) flowIds;
				Map flowsParam = (Map) param.get("flowsParam");

				List<String> fs = new ArrayList<>();
				// Both branches take "flow_current" from the entries in list order; with one
				// entry, the list holds that single id.
				if (flows.size() == 1) {
					String flowId = flows.get(0).get("flow_current");
					fs.add(flowId);
				} else {
					for (int i = 0; i < flows.size(); i++) {
						Map flow = flows.get(i);
						String flowId = (String) flow.get("flow_current");
						fs.add(flowId);
					}

				}

				return this.invokeFlowExecute(logid, jobId, triggerId, fs,
						flowsParam);
			}
		}
		return false;
	}

}
