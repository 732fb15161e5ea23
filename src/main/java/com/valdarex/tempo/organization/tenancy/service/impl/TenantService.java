/*
 * Reads and saves tenancies by passing calls to ITenantDao. The department-based lookup first
 * loads the user's organization through IOrgDao. It then cuts that organization's level code to
 * its first three characters and finds the tenant whose organization has exactly that level code.
 */
package com.valdarex.tempo.organization.tenancy.service.impl;

import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.tenancy.dao.ITenantDao;
import com.valdarex.tempo.organization.tenancy.service.ITenantService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tenantService")
public class TenantService implements ITenantService {

	@Autowired
	private ITenantDao tenantDao;
	
	@Autowired 
	private IOrgDao orgDao;
	
	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.service.ITenantService#getTenantByOrgId(java.lang.String)
	 */
	@Override
	public Tenancy getTenantByOrgId(String orgId) {
		return tenantDao.getTenantByOrgId(orgId);
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.service.ITenantService#getTenantByUserDeptId(java.lang.String)
	 */
	@Override
	public Tenancy getTenantByUserDeptId(String userDeptId) {
		Organization org = orgDao.getOrgById(userDeptId);
		String userDeptDc = org.getdLevelCode();
		// An organization without a level code has no tenant, so null is returned.
		if(userDeptDc == null ||"".equals(userDeptDc))
			return null;
		// Only the first three characters are kept, so a code such as 001002003 becomes 001. A
		// non-empty code shorter than three characters throws StringIndexOutOfBoundsException.
		String orgDc = userDeptDc.substring(0, 3);
		return tenantDao.getTenantByUserRootOrgDlevelCode(orgDc);
	}
	
	public Tenancy getTenantByOrgDlevelCode(String dlevelcode) {
		// Unlike getTenantByUserDeptId, this method passes the code through without cutting it.
		return tenantDao.getTenantByUserRootOrgDlevelCode(dlevelcode);
	}

	@Override
	public Tenancy save(Tenancy te) {
		return tenantDao.save(te);
	}
	
	
}
