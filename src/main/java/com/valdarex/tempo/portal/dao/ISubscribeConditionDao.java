/*
 * Declares lookups behind subscription conditions: subscription records by id, plus resources,
 * data source names and organization users. Most come back as maps, so callers look items up by
 * key rather than scanning lists.
 */
package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.model.SubInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ISubscribeConditionDao {

    List<SubInfo> listSubs(List<String> ids);

    Map<String, List<RuntimeResource>> listAllResource();

    Map<String, String> listAllDsName();

    Map<String, RuntimeResource> listAllSubscribeScene(List<String> ids);

    Map<String, RuntimeResource> listAllSubscribeReport(List<String> ids);

    Map<String, OrgUser> listAllSubOrgUser();

    /**
     * Takes the report resources already fetched and groups their child resources into lists under
     * string keys.
     */
    Map<String, List<RuntimeResource>> listReportChildrenResource(Collection<RuntimeResource> reportLists);
}
