package com.valdarex.tempo.designer.bicommon.utils;

import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 场景(资源 id)所属的根组织 id 的缓存, 取自资源的 rootOrgId.
 */
public class AppOrgIdCacheUtil {

	private static final Map<String, String> ORG_IDS = new ConcurrentHashMap<String, String>();

	/** 场景的根组织 id; 场景不存在或没有根组织时为 null */
	public static String get(String appId) {
		if (appId == null) {
			return null;
		}
		String orgId = ORG_IDS.get(appId);
		if (orgId == null) {
			IResourceService service = MupBeanUtils.getBean(IResourceService.class);
			TempoResource resource = service == null ? null : service.getResourceById(appId);
			orgId = resource == null ? null : resource.getRootOrgId();
			if (orgId != null) {
				ORG_IDS.put(appId, orgId);
			}
		}
		return orgId;
	}
}
