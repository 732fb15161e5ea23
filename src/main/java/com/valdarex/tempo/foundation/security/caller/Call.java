package com.valdarex.tempo.foundation.security.caller;

import com.valdarex.tempo.organization.service.IRefreshSecurityService;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reloads the security (resource codes and URL chains) after grants changed: here (the bean
 * "refreshSecurity"), and on an outer system of the platform through its web service
 * syncResourceWebService (updateCache) at its address.
 */
public class Call {

	private static final Logger LOGGER = Logger.getLogger(Call.class);

	public static void refreshLocalShiro() {
		((IRefreshSecurityService) MupBeanUtils.getBean("refreshSecurity")).refreshShiroSecurity();
	}

	/** A failure (system down, no web service) is logged: the grants are saved here either way. */
	public static void refreshOuterShiro(String outSysAddr) {
		if (StringUtils.isBlank(outSysAddr)) {
			return;
		}
		try {
			new DynamicWsInvoker(outSysAddr + "/ws/syncResourceWebService?wsdl").invoke("syncResourceWebService",
					"syncResourceWebServicePort", "updateCache", new Vector<String>());
		} catch (Exception e) {
			LOGGER.error("刷新外部系统" + outSysAddr + "的权限失败: " + e.getMessage());
		}
	}
}
