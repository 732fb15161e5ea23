/*
 * Reads multi-tenancy settings: the on/off switch from the loaded properties, and the current
 * user's tenant object, which is kept in the HTTP session under a fixed key.
 */
package com.valdarex.tempo.organization.tenancy.util;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.model.Tenancy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 租户工具类
 */
public class TenancyUtil {

	public static final String TENANCY_ENABLE_CONFIG_KEY = "tempo_multi_tenancy_enable";
	public static final String USER_TENANT_SESSION_KEY = "userTenantObject";
	public static final String USER_TENANT_ID_KEY = "userTenantId";
	
	/**
	 * 获取多租户功能是否启用配置
	 * @return
	 */
	public static String getTenancyEnableConfig(){
		// The raw property text is returned, and it may be null when the key is unset, so each
		// caller decides how to read it.
		String tenancyEnable = LoadProperties.getPro(TENANCY_ENABLE_CONFIG_KEY);
		return tenancyEnable;
	}
	
	/**
	 * 获取session中登录用户所在租户信息
	 *
	 * @return
	 */
	public static Tenancy getSessionTenancy(HttpServletRequest request){
		HttpSession session = request.getSession();
		if(session != null) {
			Tenancy te = (Tenancy) session.getAttribute(USER_TENANT_SESSION_KEY);
			// A tenant object without an id counts as absent, so callers get either null or a
			// tenant that has an id.
			if(te != null && te.getId() != null) {
				return te;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
