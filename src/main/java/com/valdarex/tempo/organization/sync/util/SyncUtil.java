/*
 * Resolves the outbound and CAS synchronization facades at runtime. Each lookup reads a Spring
 * bean name from the loaded properties and fetches that bean through MupBeanUtils. Both methods
 * return null when their property is missing or empty, and the CAS lookup also returns null when
 * fetching the bean throws.
 */
package com.valdarex.tempo.organization.sync.util;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.sync.cas.facade.ISyncCasFacade;
import com.valdarex.tempo.organization.sync.out.ISyncOutFacade;
import com.valdarex.tempo.utils.MupBeanUtils;

public class SyncUtil {
	private static final String SYNC_CAS_CONFIG_KEY = "tempo_cas_sync_deptuserbeanname";
	private static final String SYNC_OUT_CONFIG_KEY = "tempo_out_sync_deptuserbeanname";
	public static ISyncOutFacade getSyncFacadeBean() {
		String beanName =  LoadProperties.getProp().get(SYNC_OUT_CONFIG_KEY);
		// A null or empty name means no outbound facade is configured, so callers must handle a
		// null result.
		if(beanName != null && !"".equals(beanName)) {
			ISyncOutFacade syncFacade = (ISyncOutFacade) MupBeanUtils.getBean(beanName);
			return syncFacade;
		} else {
			return null;
		}
	}
	public static ISyncCasFacade getSyncCasFacadeBean() {
		String beanName =  LoadProperties.getProp().get(SYNC_CAS_CONFIG_KEY);
		if(beanName != null && !"".equals(beanName)) {
			ISyncCasFacade syncFacade = null;
			// Any exception from the bean lookup is swallowed, so a bad CAS bean name yields null.
			// The outbound lookup above lets such exceptions propagate instead.
			try {
				syncFacade = (ISyncCasFacade) MupBeanUtils.getBean(beanName);
			} catch(Exception e) {}
			return syncFacade;
		} else {
			return null;
		}
	}
}
