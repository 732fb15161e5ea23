package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.portal.dao.IPortalHomepageDao;
import com.valdarex.tempo.portal.model.PortalHomepage;
import com.valdarex.tempo.portal.service.IPortalHomepageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("portalHomepageService")
public class PortalHomepageService implements IPortalHomepageService {

	@Autowired
	private IPortalHomepageDao portalHomepageDao;

	@Override
	public PortalHomepage getPortalHomepage(String userId, String rootOrgId) {
		return portalHomepageDao.getPortalHomepage(userId, rootOrgId);
	}

	@Override
	public boolean deletePortalHomepage(String userId, String rootOrgId) {
		return portalHomepageDao.deletePortalHomepage(userId, rootOrgId);
	}

	@Override
	public PortalHomepage savePortalHomepage(PortalHomepage portalHomepage) {
		return portalHomepageDao.savePortalHomepage(portalHomepage);
	}
}
