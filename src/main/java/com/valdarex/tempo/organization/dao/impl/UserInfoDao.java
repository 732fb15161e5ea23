/*
 * Looks up organization and user data by id or name through the injected IBaseDao. One query uses
 * HQL to build Role objects, and one maps native SQL rows onto OrgUser. The other lookups fetch
 * single entities: an Organization by id and a User by user name. Each method passes one bound
 * parameter and casts the result to its return type.
 */
package com.valdarex.tempo.organization.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IUserInfoDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserInfoDao implements IUserInfoDao {

    private static final String QUERY_ORG_BY_ID = " from Organization where id = ? ";

    /**
     * Native variant of the role query. When the user-role TYPE is null and the role code is
     * SYS_CGGLY, "cgglyType" becomes 1; otherwise it takes the user-role TYPE.
     */
    private static final String QUERY_ROLES_BY_USERID =  "select por.ID as \"id\",por.DEPARTMENT_ID  as \"deptId\",por.NAME " +
            "      as  \"name\",  por.ROLE_CODE  as \"roleCode\", por.ROLE_TYPE  as  \"roleType\",por.SORT as \"sort\",por.DEPARTMENT_NAME as \"deptName\"," +
            "  por.CREATETIME  as \"createtime\", por.SORTFORUSER as \"sortForUser\",por.TYPE as \"type\",case when pour.TYPE is null and por.ROLE_CODE = 'SYS_CGGLY' then 1" +
            " else pour.TYPE end as \"cgglyType\" from pf_org_role por left join pf_org_user_role pour on pour.role_id = por.id where pour.user_Id = ? ";

    /**
     * The constructor expression requires Role to have an eleven-argument constructor in exactly
     * this order. The last argument is the type stored on the user-role link.
     */
    private static final String QUERY_ROLES_BY_USERID_HQL = "select new Role(por.id,por.deptId,por.name," +
            "  por.roleCode, por.roleType,por.sort,por.deptName,  por.createtime, por.sortForUser,por.type," +
            "pour.type) from Role por,OrgUserRole pour where pour.roleId = por.id and pour.userId = ? ";

    private static final String QUERY_EMP_BY_USERNAME="SELECT u from  User u  where u.userName=?";

    /**
     * The quoted lower-camel aliases keep each column label exactly as written, so it can match an
     * OrgUser property name when the row is mapped to a bean.
     */
    private static final String QUERY_EMP_BY_USERID = "select pou.id as \"id\",pou.name as \"name\",pou.code as \"code\", pou.sex as \"sex\",pou.birthday as \"birthday\", " +
            "pou.HANDSET  as \"handset\", pou.FAMILY_PHONE as \"familyPhone\", pou.EMAIL as \"email\",pou.SORTNO as \"sortno\", pou.DEPT_ID as \"deptId\"," +
            "pou.DEPT_CODE  as \"deptCode\",pou.CREATETIME as \"createtime\"  from pf_org_user pou left join pf_user_info pui on pou.id = pui.user_id where pou.id=? ";

    @Autowired
    private IBaseDao baseDao;

    public IBaseDao getBaseDao() {
        return baseDao;
    }

    /**
     * baseDao is normally field-injected by Spring. The setter lets another IBaseDao be supplied
     * instead.
     */
    public void setBaseDao(IBaseDao baseDao) {
        this.baseDao = baseDao;
    }

    @Override
    public Organization getOrgById(String orgId) {
        return (Organization) baseDao.get(QUERY_ORG_BY_ID,new Object[]{orgId});
    }

    @Override
    public List<Role> queryRoleByUserId(String userId) {
        return baseDao.list(QUERY_ROLES_BY_USERID_HQL,new Object[]{userId});
    }

    @Override
    public OrgUser getOrgUserById(String userId) {
        // The returned row is mapped onto OrgUser by the aliases in QUERY_EMP_BY_USERID and then
        // cast to that type.
        return (OrgUser) baseDao.findOneByNativeSQLToBean(QUERY_EMP_BY_USERID, new Object[]{userId}, OrgUser.class);
    }

    @Override
    public User getUserByName(String userName) {
        return (User) baseDao.get(QUERY_EMP_BY_USERNAME,new Object[]{userName});
    }
}
