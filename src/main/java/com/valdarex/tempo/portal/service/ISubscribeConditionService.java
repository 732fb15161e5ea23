package com.valdarex.tempo.portal.service;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.model.SubInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 订阅条件所需数据：订阅、订阅人、被订阅的场景与报告及报告包含的场景
 */
public interface ISubscribeConditionService {

	/**
	 * 有效订阅（含最近发送时间），codes为空时为全部
	 */
	List<SubInfo> listSubs(List<String> codes);

	/**
	 * 有订阅的人员，键为人员ID
	 */
	Map<String, OrgUser> listAllSubOrgUser();

	/**
	 * 被订阅的报告，键为资源code
	 */
	Map<String, RuntimeResource> listAllSubscribeReport(List<String> codes);

	/**
	 * 被订阅的场景，键为资源code
	 */
	Map<String, RuntimeResource> listAllSubscribeScene(List<String> codes);

	/**
	 * 报告包含的场景，键为报告code
	 */
	Map<String, List<RuntimeResource>> listReportChildrenResource(Collection<RuntimeResource> reports);
}
