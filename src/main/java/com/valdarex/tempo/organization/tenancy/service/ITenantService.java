/*
 * Tenant lookups by organization id, by a user's department, or by organization level code, plus
 * saving a tenancy.
 */
package com.valdarex.tempo.organization.tenancy.service;

import com.valdarex.tempo.organization.model.Tenancy;

public interface ITenantService {

	Tenancy getTenantByOrgId(String orgId);

	Tenancy getTenantByUserDeptId(String userDeptId);
	
	Tenancy getTenantByOrgDlevelCode(String dlevelcode);
	
	Tenancy save(Tenancy te);
}
