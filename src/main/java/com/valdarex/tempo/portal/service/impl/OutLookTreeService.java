package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.dao.IOutLookTree;
import com.valdarex.tempo.portal.model.ClassifyInfoResource;
import com.valdarex.tempo.portal.service.IOutLookTreeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("outLookTreeService")
public class OutLookTreeService implements IOutLookTreeService {

	@Autowired
	private IOutLookTree outLookTree;

	@Override
	public List<ClassifyInfoResource> listClassifyInfoResource() {
		return outLookTree.listClassifyInfoResource();
	}

	@Override
	public List<ClassifyInfoResource> listClassifyInfoResource(String orgId) {
		return outLookTree.listClassifyInfoResource(orgId);
	}

	@Override
	public List<ClassifyInfoResource> listSubCollect(String userId) {
		return outLookTree.listSubCollect(userId);
	}

	@Override
	public List<ClassifyInfoResource> listSubCollect(String userId, String rootOrgId) {
		return outLookTree.listSubCollect(userId, rootOrgId);
	}

	@Override
	public OrgUser getOrgUser(String userName) {
		return outLookTree.getOrgUser(userName);
	}
}
