package com.valdarex.tempo.portal.service;

import com.valdarex.tempo.portal.model.PortalHomepage;

/**
 * 用户在根机构下的门户主页
 */
public interface IPortalHomepageService {

	PortalHomepage getPortalHomepage(String userId, String rootOrgId);

	boolean deletePortalHomepage(String userId, String rootOrgId);

	PortalHomepage savePortalHomepage(PortalHomepage portalHomepage);
}
