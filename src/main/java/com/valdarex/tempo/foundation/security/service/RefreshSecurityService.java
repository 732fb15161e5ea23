package com.valdarex.tempo.foundation.security.service;

import com.valdarex.tempo.foundation.security.filter.TempoShiroFilterFactoryBean;
import com.valdarex.tempo.organization.service.IRefreshSecurityService;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.utils.MupBeanUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * After the protected resources or their grants changed: loads the resource codes of the subjects
 * (ResourcePermissionContainer) and the URL chains of the security filter again.
 */
@Service("refreshSecurity")
public class RefreshSecurityService implements IRefreshSecurityService {

	@Autowired
	private ResourcePermissionContainer resourcePermissionContainer;

	@Override
	public void refreshShiroSecurity() {
		resourcePermissionContainer.init();
		((TempoShiroFilterFactoryBean) MupBeanUtils.getBean("&shiroFilter")).reload();
	}
}
