package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.portal.model.PortalHomepage;

/**
 * Portal homepage rows are keyed by the pair of user id and root organisation id.
 */
public interface IPortalHomepageDao {
    /**
     * 功能描述: 根据根机构以及登录用户获取主页资源.
     * @param userId
     * @param rootOrgId
     * @return : PortalHomepage
     */
    PortalHomepage getPortalHomepage(String userId, String rootOrgId);

    /**
     * 功能描述: 根据用户以及根机构将其移除.
     * @param userId
     * @param rootOrgId
     * @return : boolean
     */
    boolean deletePortalHomepage(String userId, String rootOrgId);

    /**
     * 功能描述: 保存主页信息.
     * @param portalHomepage
     * @return : PortalHomepage
     */
    PortalHomepage savePortalHomepage(PortalHomepage portalHomepage);
}
