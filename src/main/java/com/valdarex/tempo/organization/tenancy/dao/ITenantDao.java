/*
 * Persistence for tenancy records: lookup by organization id or by organization level code,
 * saving, and switching the enabled flag on or off by tenant id.
 */
package com.valdarex.tempo.organization.tenancy.dao;

import com.valdarex.tempo.organization.model.Tenancy;

public interface ITenantDao {

	public Tenancy getTenantByOrgId(String orgId);
	
	public Tenancy getTenantByUserRootOrgDlevelCode(String userRootOrgDc);
	
	public Tenancy save(Tenancy te);
	
	boolean disableTenantById(String tentantId);
	
	boolean enableTenantById(String tentantId);
}
