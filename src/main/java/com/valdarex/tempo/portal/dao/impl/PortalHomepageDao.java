/*
 * Keeps at most the homepage entries matched by a user id and root organization id pair, reading,
 * deleting and saving them through the shared base DAO with positional HQL parameters.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.portal.dao.IPortalHomepageDao;
import com.valdarex.tempo.portal.model.PortalHomepage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PortalHomepageDao implements IPortalHomepageDao {
    private final static String GET_BY_USERID_ROOTORGID =
            "from PortalHomepage where userId = ? and rootOrgId = ?";
    private final static String DELETE_BY_USERID_ROOTORGID =
            "delete from PortalHomepage where userId = ? and rootOrgId = ?";
    @Autowired
    private IBaseDao<PortalHomepage, Long> basedao;

    @Override
    public PortalHomepage getPortalHomepage(String userId, String rootOrgId) {
        // Binds userId then rootOrgId and returns whatever basedao.get yields for that pair.
        return basedao.get(GET_BY_USERID_ROOTORGID, new Object[] {userId, rootOrgId});
    }

    @Override
    public boolean deletePortalHomepage(String userId, String rootOrgId) {
        // Returns true only when the delete removed at least one row. When no homepage exists for
        // the pair, zero rows are removed and the result is false.
        return basedao.delete(DELETE_BY_USERID_ROOTORGID, new Object[] {userId, rootOrgId}) >0;
    }

    @Override
    public PortalHomepage savePortalHomepage(PortalHomepage portalHomepage) {
        return basedao.save(portalHomepage);
    }
}
