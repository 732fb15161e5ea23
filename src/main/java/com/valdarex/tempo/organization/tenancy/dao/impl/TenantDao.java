/*
 * Stores tenancies through IBaseDao using HQL-style statements with positional parameters. Both
 * lookups return the first matching row or null. Enabling and disabling share a single update
 * statement that rewrites isAble.
 */
package com.valdarex.tempo.organization.tenancy.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.dao.ITenantDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("tenantDao")
public class TenantDao implements ITenantDao {
	@Autowired
	private IBaseDao basedao;
	
	private static final String QUERY_TENANT_BY_ORGID = "from Tenancy te where te.orgId = ?";
	/**
	 * Tenants are matched through their organization: the subquery picks the id of the
	 * organization whose dLevelCode equals the parameter.
	 */
	private static final String QUERY_TENANT_BY_ORG_DLEVELCODE = "from Tenancy te where te.orgId = (select id from Organization o where o.dLevelCode = ?)";
	
	private static final String UPDATE_TENANT_STATUS = "update Tenancy te set "
			+ "te.isAble = ? where te.id = ?";

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.dao.ITenantDao#getTenantByOrgId(java.lang.String)
	 */
	@Override
	public Tenancy getTenantByOrgId(String orgId) {
		Object[] params = new Object[] { orgId };
		List<Tenancy> tenantList = basedao.list(QUERY_TENANT_BY_ORGID,params);
		// When several tenants share one organization, only the first row returned is used. A null
		// or empty result gives null.
		if (tenantList != null && tenantList.size() > 0)
			return tenantList.get(0);
		return null;
	}

	@Override
	public Tenancy getTenantByUserRootOrgDlevelCode(String userRootOrgDc) {
		Object[] params = new Object[] { userRootOrgDc };
		List<Tenancy> tenantList = basedao.list(QUERY_TENANT_BY_ORG_DLEVELCODE,params);
		if (tenantList != null && tenantList.size() > 0)
			return tenantList.get(0);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.dao.ITenantDao#save(com.valdarex.tempo.organization.model.Tenancy)
	 */
	@Override
	public Tenancy save(Tenancy te) {
		return (Tenancy)basedao.save(te);
	}

	@Override
	public boolean disableTenantById(String id) {
		// Disabling writes "0" to isAble. The result is true only when at least one row changed,
		// so an unknown id returns false.
		Object[] params = new Object[] { "0", id };
		return basedao.update(UPDATE_TENANT_STATUS, params) > 0;
	}

	@Override
	public boolean enableTenantById(String id) {
		// Enabling writes "1" to isAble, with the same rows-changed rule as disabling.
		Object[] params = new Object[] { "1", id };
		return basedao.update(UPDATE_TENANT_STATUS, params) > 0;
	}

}
