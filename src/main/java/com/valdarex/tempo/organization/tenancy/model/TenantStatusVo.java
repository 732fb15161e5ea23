package com.valdarex.tempo.organization.tenancy.model;

/**
 * 启用/停用租户的请求
 */
public class TenantStatusVo {
	private String tenantId;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
