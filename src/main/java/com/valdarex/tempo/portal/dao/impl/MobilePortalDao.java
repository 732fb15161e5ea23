/*
 * Runs the mobile portal's queries through the shared base DAO. Assignments are found through the
 * user's roles or department, and classify entries in a folder are kept only when a mobile runtime
 * resource backs them. Achievement resources the user may open are read with native SQL and turned
 * into PortalModel objects with a cleaned-up URL. A business-audit switch picks between a plain
 * query and one that also filters on approval status.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.datasource.model.achieveclassify.model.ClassifyInfo;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.portal.dao.IMobilePortalDao;
import com.valdarex.tempo.portal.model.PortalModel;
import com.valdarex.tempo.user.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MobilePortalDao implements IMobilePortalDao {
    /**
     * HQL with two positional parameters: userId matches the user's role ids, and the second value
     * is compared with OrgUser.code to find that user's department id.
     */
    private final static String GET_URL_BY_USERID = "from TempoAssign where objId in " +
            "(select roleId from OrgUserRole where userId = ?)" +
            "or objId in (select deptId from OrgUser where code = ?)";

    /**
     * Keeps entries in the folder whose code matches a mobile scene or report. It also keeps
     * entries whose code is the id of a 'visual' resource with at least one mobile child resource.
     */
    private final static String LIST_ACHIEVE_RESOURCE = "from ClassifyInfo as t where t.folderid = ? " +
            "  and (exists (select 1 from RuntimeResource as r where" +
            " (r.type = 'scene' or r.type='report') and r.code = t.code and r.device = 'mobile')" +
            " or exists (select 1 " +
            " from RuntimeResource as r1 where r1.type = 'visual' and r1.id = t.code and " +
            "exists (select 1 from RuntimeResource as rs where rs.parentId = r1.id and rs.device = 'mobile')))";


    /**
     * Native SQL union of two branches. The first joins permission URLs for the given user name
     * and needs a mobile scene or report whose rootorgid equals the second parameter or is null.
     * The second takes assignments of type '100' with no user or org filter. URL LIKE concat('%/',
     * code) links a URL such as "/portal/abc" to code "abc". NAME prefers the mobile runtime name
     * when the left join finds one.
     */
    private final static String LIST_ALL_ACHIEVE_BY_USER = "select DISTINCT  pa1.id         as ID, " +
            "pa1.code       as CODE, " +
            "pa1.Createtime as CREATETIME, " +
            "pa1.folderid   as FOLDERID, " +
            "CASE WHEN rr.name IS NULL THEN pa1.name ELSE rr.name END AS NAME, " +
            "pa1.parent_id  as PARENTID, " +
            "pa1.type       as TYPE, " +
            "pa2.URL        as URL, " +
            "pa1.sort       as SORT  " +
            "from pf_tempo_achieve_resource pa1 " +
            "LEFT JOIN pf_tempo_runtime_resource rr ON pa1.code= rr.code and rr.device='mobile' " +
            "inner join v_tempopermission pa2 on " +
            "pa2.URL like concat('%/', pa1.code) " +
            "where pa2.USER_NAME = ? and " +
            "(exists (select 1 from pf_tempo_runtime_resource r where (r.type = 'scene' or r.type='report') " +
            "and r.code = pa1.code and r.device = 'mobile' and (r.rootorgid = ? or r.rootorgid is null)) ) " +
            "union " +
            "select DISTINCT  pa1.id         as ID, " +
            "pa1.code       as CODE, " +
            "pa1.Createtime as CREATETIME, " +
            "pa1.folderid   as FOLDERID, " +
            "CASE WHEN rr.name IS NULL THEN pa1.name ELSE rr.name END AS NAME, " +
            "pa1.parent_id  as PARENTID, " +
            "pa1.type       as TYPE, " +
            "pa2.URL        as URL, " +
            "pa1.sort       as SORT  " +
            "from pf_tempo_achieve_resource pa1 " +
            "LEFT JOIN pf_tempo_runtime_resource rr ON pa1.code= rr.code and rr.device='mobile' " +
            "inner join PF_TEMPO_ASSIGN pa2 on pa2.URL like concat('%/', pa1.code) " +
            "where pa2.type = '100' " +
            " and (exists (select 1  from pf_tempo_runtime_resource r where (r.type = 'scene' " +
            "or r.type='report') and r.code = pa1.code and r.device = 'mobile')) ";

    /**
     * Same two branches as the plain query, except both also require the runtime resource to have
     * approvestatus '2'.
     */
    private final static String LIST_ALL_ACHIEVE_BY_USER_WITH_APPROVE = "select DISTINCT  pa1.id         as ID, " +
            "pa1.code       as CODE, " +
            "pa1.Createtime as CREATETIME, " +
            "pa1.folderid   as FOLDERID, " +
            "CASE WHEN rr.name IS NULL THEN pa1.name ELSE rr.name END AS NAME, " +
            "pa1.parent_id  as PARENTID, " +
            "pa1.type       as TYPE, " +
            "pa2.URL        as URL, " +
            "pa1.sort       as SORT  " +
            "from pf_tempo_achieve_resource pa1 " +
            "LEFT JOIN pf_tempo_runtime_resource rr ON pa1.code= rr.code and rr.device='mobile' " +
            "inner join v_tempopermission pa2 on " +
            "pa2.URL like concat('%/', pa1.code) " +
            "where pa2.USER_NAME = ? and " +
            "(exists (select 1 from pf_tempo_runtime_resource r where (r.type = 'scene' or r.type='report') " +
            "and r.code = pa1.code AND r.approvestatus = '2' and r.device = 'mobile' and (r.rootorgid = ? or r.rootorgid is null)) ) " +
            "union " +
            " select DISTINCT  pa1.id         as ID, " +
            "pa1.code       as CODE, " +
            "pa1.Createtime as CREATETIME, " +
            "pa1.folderid   as FOLDERID, " +
            "CASE WHEN rr.name IS NULL THEN pa1.name ELSE rr.name END AS NAME, " +
            "pa1.parent_id  as PARENTID, " +
            "pa1.type       as TYPE, " +
            "pa2.URL        as URL, " +
            "pa1.sort       as SORT  " +
            "from pf_tempo_achieve_resource pa1 " +
            "LEFT JOIN pf_tempo_runtime_resource rr ON pa1.code= rr.code and rr.device='mobile' " +
            "inner join PF_TEMPO_ASSIGN pa2 on pa2.URL like concat('%/', pa1.code) " +
            "where pa2.type = '100' " +
            " and (exists (select 1 from pf_tempo_runtime_resource r where (r.type = 'scene' " +
            "or r.type='report') and r.code = pa1.code AND r.approvestatus = '2' and r.device = 'mobile')) ";

    /**
     * Typed on TempoAssign, but it also runs the native achievement query, which returns maps
     * rather than entities.
     */
    @Autowired
    private IBaseDao<TempoAssign, String> baseDao;

    @Autowired
    private IBaseDao<ClassifyInfo, String> baseDao1;

    @Override
    public List<TempoAssign> listResourceByUserInfo(String userId, String code) {
        return baseDao.list(GET_URL_BY_USERID, new Object[]{userId, code});
    }

    @Override
    public List<ClassifyInfo> listAchieveResource(String folderId) {
        return baseDao1.list(LIST_ACHIEVE_RESOURCE, new Object[]{folderId});
    }

    @Override
    public List<PortalModel> listAllAchieveByUser(User currentUser, String originId) {
        // A null origin is bound as the text "null", so rootorgid = ? matches only rows holding
        // that text. Rows with a NULL rootorgid still pass through the is null test.
        if(originId == null){
            originId = "null";
        }
        String sql = LIST_ALL_ACHIEVE_BY_USER;
        // When approval is enabled, the query that also requires approvestatus '2' replaces the
        // plain one.
        if(BusinessAudit.isEnableApprove(1)){
            sql = LIST_ALL_ACHIEVE_BY_USER_WITH_APPROVE;
        }
        // Values bind in placeholder order, user name then origin. Both placeholders sit in the
        // first branch of the union.
        List<Map<String, Object>> res = baseDao.findByNativeSQLToListMap(
                sql, new Object[]{currentUser.getUserName(), originId}
        );
        List<PortalModel> models = new ArrayList<>();
        // Columns are read by the uppercase aliases given in the SQL. A column of another type
        // than the cast expects, for example a non-decimal SORT, throws ClassCastException.
        for (Map<String, Object> r : res) {
            PortalModel model = new PortalModel();
            model.setFolderId((String) r.get("FOLDERID"));
            model.setId((String) r.get("ID"));
            model.setName((String) r.get("NAME"));
            model.setType((String) r.get("TYPE"));
            model.setUrl((String) r.get("URL"));
            model.setSort((BigDecimal) r.get("SORT"));
            model.setCode((String) r.get("CODE"));
            // Drops one leading slash, e.g. "/portal/abc" becomes "portal/abc". A null URL is left
            // as it is.
            if (model.getUrl() != null) {
                model.setUrl(model.getUrl().startsWith("/") ? model.getUrl().substring(1) : model.getUrl());
            }
            models.add(model);
        }
        return models;
    }
}
