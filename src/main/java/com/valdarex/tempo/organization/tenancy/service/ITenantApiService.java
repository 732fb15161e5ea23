/*
 * Tenant lifecycle API: create a tenant from a request object, and disable or enable an existing
 * tenant by its id. Each operation may throw.
 */
package com.valdarex.tempo.organization.tenancy.service;

import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.model.TenancyVo;
import com.valdarex.tempo.organization.tenancy.model.TenantStatusVo;

public interface ITenantApiService {
 Tenancy createTenant(TenancyVo vo) throws Exception;
 
 boolean disableTenant(TenantStatusVo tsVo) throws Exception;
 
 boolean enableTenant(TenantStatusVo tsVo) throws Exception;
}
