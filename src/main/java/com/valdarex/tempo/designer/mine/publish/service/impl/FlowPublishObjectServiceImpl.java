/*
 * Turns a designed analysis flow into a stored publish object whose content is generated flow XML,
 * and serves those objects afterwards. save reads the flow's stored info and decodes its
 * "flowInfo" entry. It wraps that as {"flow": ...} JSON and passes it to ExecuteUtils, with new
 * ids and the session user's name and code, to build the XML. Later reads, graph data and
 * parameter lists, parse that stored content, and executeJobFlow submits it. remove clears related
 * jobs and services through their own services before deleting the object; list and
 * listMineResouce fill in author names from organization users.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishObjectDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishJobService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishObjectService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.service.IMineService;
import com.valdarex.tempo.designer.mine.utils.ExecuteUtils;
import com.valdarex.tempo.designer.mine.utils.FlowXMLUtil;
import com.valdarex.tempo.mine.base.utils.InsightInfoDeEnUtil;
import com.valdarex.tempo.mine.insight.dao.IInsightDao;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 挖掘发布对象接口实现
 * 
 */
@Service
public class FlowPublishObjectServiceImpl implements IFlowPublishObjectService {

	@Autowired
	private IFlowPublishObjectDao flowPublishObjectDao;

	@Autowired
	private IMineService mineService;

	@Autowired
	private IFlowPublishJobService publishJobService;

	@Autowired
	private IPFUserInfoService userService;

	@Autowired
	@Qualifier("orgUserService")
	private IOrgUserService empService;

	@Autowired
	private IFlowPublishServiceService serviceService;
	@Autowired
	private IResourceService resourceService;

	@Autowired
	private IInsightDao insightDao;

	/**
	 * 发布流程对象实现
	 * 
	 * @param flowId
	 *            所设计的流程ID
	 * @param name
	 *            流程名称
	 * @return 发布的流程配置对象
	 */
	@Override
	public FlowPublishObject save(String flowId, String name) {
		// 查询分析流
		TempoResource resource = mineService.queryAnaylseThemeById(flowId);
		// 根据主题查询流程
		Map<String, Object> ps = mineService.queryThemenameAndPnameById(flowId);
		// With no stored flow info nothing is built or saved and null is returned.
		InsightInfo insightInfo = insightDao.getFlowInfoForView(flowId);
		String projectName = MapUtils.getString(ps, "PNAME");
		String analyseName = MapUtils.getString(ps, "themeNAME");

		FlowPublishObject publish = null;
		if (insightInfo != null) {
			publish = new FlowPublishObject();
			// 填充数据
			publish.setThemeId(resource.getParentId());
			TempoResource theme = mineService.queryAnaylseThemeById(resource.getParentId());
			if (theme != null) {
				publish.setProjectId(theme.getParentId());
			}
			publish.setSourceFlowId(flowId);
			publish.setName(name);
			Date serverTime = new Date();
			publish.setPublishTime(serverTime);

			// 存储作者信息
			Session session = SecurityUtils.getSubject().getSession();
			Object obj = session.getAttribute("userInfo");
			String usercode = (String) session.getAttribute("usercode");
			User user = (User) obj;
			// The author field gets User.getId(), while the display name is looked up by
			// User.getUserId().
			publish.setAuthor(user.getId());
			OrgUser emp = empService.getOrgUserById(user.getUserId());
			String userName = emp.getName();
			publish.setAuthorName(userName);
			// 生成新的流程xml配置
			String exid = IDGenerator.getUUID();
			String fId = IDGenerator.getUUID();
			String themeId = IDGenerator.getUUID();
			String projectId = publish.getProjectId();
			String content = null;
			if (insightInfo != null) {
				String info = insightInfo.getInfo();
				@SuppressWarnings("rawtypes")
				HashMap infoMap = (HashMap) JSONUtils.json2JavaBean(info, HashMap.class);
				try {
					// A missing "flowInfo" entry is decoded as an empty string. If decoding throws
					// UnsupportedEncodingException, it is printed and content stays null when
					// passed to the XML builder.
					String flowInfo = infoMap.get("flowInfo") != null ? infoMap.get("flowInfo").toString() : "";
					JSONObject json = new JSONObject();
					content = InsightInfoDeEnUtil.decode(flowInfo);
					json.put("flow", content);
					content = json.toString();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			String genedXML = ExecuteUtils.buildFlowXMLWithProcess(content, fId, themeId, projectId, projectName,
					analyseName, exid, userName, usercode, I18nUtils.getLocale().toString());
			// A null build result aborts with a RuntimeException before anything is saved.
			if (genedXML == null) {
				throw new RuntimeException("流程为空");
			}
			publish.setContent(genedXML);
		}

		if (publish != null) {
			flowPublishObjectDao.save(publish);
		}

		return publish;
	}

	/**
	 * 修改挖掘流程发布信息实现
	 * 
	 * @param flow
	 *            流程对象
	 * @return 操作成功或失败
	 */
	@Override
	public boolean update(FlowPublishObject flow) {
		return flowPublishObjectDao.update(flow);
	}

	/**
	 * 删除挖掘流程发布信息
	 * 
	 * @param id
	 *            发布信息ID
	 * @return 成功或失败
	 */
	@Override
	public boolean remove(String id) {
		FlowPublishObject obj = new FlowPublishObject();
		obj.setId(id);
		try {
			// 删除相关任务
			publishJobService.removeByPublishId(id);
			// 删除相关服务
			serviceService.removeByPublishId(id);
			flowPublishObjectDao.remove(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 查询主题内所有的挖掘流程发布对象
	 * 
	 * @param themeId
	 *            主题ID
	 * @return 发布对象列表
	 */
	@Override
	public List<FlowPublishObject> list(String themeId) {
		List<FlowPublishObject> pos = flowPublishObjectDao.list(themeId);

		
		if (pos != null && pos.size() > 0) {
			for (int i = 0; i < pos.size(); i++) {
				FlowPublishObject p = pos.get(i);
				if (p != null) {
					if (p.getAuthor() != null) {
						// The author id is taken as a user-info id, and its userId is used to
						// fetch the organization user's name.
						UserInfo u = userService.getUserById(p.getAuthor());
						if (u != null) {
							OrgUser user = empService.getOrgUserById(u.getUserId());
							p.setAuthorName(user.getName());
						}
					}

					// relatedJobs and relatedServices are counts of jobs and services whose
					// publish object id is this object's id.
					int count = publishJobService.getJobCountWithPublishObjId(p.getId());
					p.setRelatedJobs(count);

					int serviceCount = serviceService.getServiceCountWithPublishObjId(p.getId());
					p.setRelatedServices(serviceCount);
				}
			}
		}
		return pos;
	}

	/**
	 * 执行发布流程
	 * 
	 * @param publishId
	 *            发布流程对象ID
	 */
	@Override
	public void executeJobFlow(String publishId) {
		FlowPublishObject publish = flowPublishObjectDao.get(publishId);
		String content = publish.getContent();
		try {

			// The master type comes from the "tempo_mine_server_master_type" property. A submit
			// failure is thrown on to the caller.
			SparkSubmitterProxy.submit(content, LoadProperties.getPro("tempo_mine_server_master_type"));

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getFlowGraphData(String id) {
		// If a publish object has this id, the graph JSON parsed from its stored XML is returned.
		// Otherwise the id is treated as a flow id and the decoded "flowInfo" text is returned as
		// it is; null is returned when neither exists.
		FlowPublishObject publish = flowPublishObjectDao.get(id); // 查询发布对象的content字段，如果未查询到发布对象，则查询流程信息
		String content = null;
		if (publish != null) {
			content = publish.getContent();
			String graphJson = FlowXMLUtil.getGraphJson(content);
			return graphJson;
		}
		InsightInfo insightInfo = insightDao.getFlowInfoForView(id);
		if (insightInfo == null) {
			return null;
		}
		String info = insightInfo.getInfo();
		@SuppressWarnings("rawtypes")
		HashMap infoMap = (HashMap) JSONUtils.json2JavaBean(info, HashMap.class);
		try {
			String flowInfo = infoMap.get("flowInfo") != null ? infoMap.get("flowInfo").toString() : "";
			content = InsightInfoDeEnUtil.decode(flowInfo);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;

	}

	/**
	 * 获取流程信息XML
	 * 
	 * @param publishId
	 *            发布流程对象ID
	 * @return 流程信息XML
	 */
	@Override
	public String getJobFlowXML(String publishId) {
		FlowPublishObject publish = flowPublishObjectDao.get(publishId);
		return publish.getContent();
	}

	/**
	 * 获取发布流程对象
	 * 
	 * @param publishId
	 *            发布流程对象ID
	 * @return 发布流程对象
	 */
	@Override
	public FlowPublishObject getJobFlowObject(String publishId) {
		FlowPublishObject publish = flowPublishObjectDao.get(publishId);
		return publish;
	}

	/**
	 * 重命名发布流程对象
	 * 
	 * @param id
	 *            发布流程对象ID
	 * @param name
	 *            新名称
	 * @return 操作成功或失败
	 */
	@Override
	public boolean rename(String id, String name) {
		return flowPublishObjectDao.rename(id, name);

	}

	/**
	 * 流程名字校验统一性校验
	 * 
	 * @param name
	 *            名字
	 * @return 名字是否可用（不存在）
	 */
	@Override
	public boolean validateName(String name, String sceneId) {
		// existsName is inverted, so true means the name is not yet used in the given scene.
		return !flowPublishObjectDao.existsName(name, sceneId);
	}

	/**
	 * 获取流程参数信息
	 * 
	 * @param flowid
	 *            发布流程对象ID
	 * @return 参数列表
	 */
	@Override
	public List<Map<String, Object>> getFlowParams(String flowid) {
		FlowPublishObject publish = flowPublishObjectDao.get(flowid);
		String contentXML = publish.getContent();
		// The parameter list is parsed from the stored generated XML, not from the source flow.
		return FlowXMLUtil.getFlowParams(contentXML);
	}

	/**
	 * 查询项目下的场景
	 * 
	 * @param projectid
	 *            项目ID
	 * @return 场景列表
	 */
	@Override
	public List<Map<String, Object>> getScenes(String projectid) {
		return flowPublishObjectDao.getScenes(projectid);
	}

	/**
	 * 查询流程对象
	 * 
	 * @param flows
	 *            流程ID
	 * @return 发布流程对象列表
	 */
	@Override
	public List<FlowPublishObject> getPublishFlowsByIds(String flows) {

		// The flows string is handed to the DAO unchanged; its format is whatever the DAO query
		// expects.
		return flowPublishObjectDao.getPublishFlowsByIds(flows);

	}

	@Override
	public String getFlowNameByPublishObjId(String id) {
		return flowPublishObjectDao.getFlowNameByPublishObjId(id);
	}

	@Override
	public IResourceService getResourceService() {
		return this.resourceService;
	}

	@Override
	public List<TempoResource> listMineResouce(String themeId) {
		List<TempoResource> ress = mineService.loadAnalyseInfoByThemeId(themeId);
		if (ress != null && ress.size() > 0) {
			for (TempoResource tempoResource : ress) {
				// The author field of each resource is replaced with the organization user's name
				// whenever the user-info lookup succeeds.
				UserInfo u = userService.getUserById(tempoResource.getAuthor());
				if (u != null) {
					OrgUser user = empService.getOrgUserById(u.getUserId());
					tempoResource.setAuthor(user.getName());
				}
			}
		}
		return ress;
	}

}
