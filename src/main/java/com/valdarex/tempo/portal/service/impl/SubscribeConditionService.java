package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.dao.ISubscribeConditionDao;
import com.valdarex.tempo.portal.model.SubInfo;
import com.valdarex.tempo.portal.service.ISubscribeConditionService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("subscribeConditionService")
public class SubscribeConditionService implements ISubscribeConditionService {

	@Autowired
	private ISubscribeConditionDao subscribeConditionDao;

	@Override
	public List<SubInfo> listSubs(List<String> codes) {
		return subscribeConditionDao.listSubs(codes);
	}

	@Override
	public Map<String, OrgUser> listAllSubOrgUser() {
		return subscribeConditionDao.listAllSubOrgUser();
	}

	@Override
	public Map<String, RuntimeResource> listAllSubscribeReport(List<String> codes) {
		return subscribeConditionDao.listAllSubscribeReport(codes);
	}

	@Override
	public Map<String, RuntimeResource> listAllSubscribeScene(List<String> codes) {
		return subscribeConditionDao.listAllSubscribeScene(codes);
	}

	@Override
	public Map<String, List<RuntimeResource>> listReportChildrenResource(Collection<RuntimeResource> reports) {
		return subscribeConditionDao.listReportChildrenResource(reports);
	}
}
