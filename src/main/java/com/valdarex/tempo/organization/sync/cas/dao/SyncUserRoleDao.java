/*
 * Adds to the inherited role DAO a lookup of role rows by role code, run as native SQL through the
 * injected base DAO.
 */
package com.valdarex.tempo.organization.sync.cas.dao;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.role.dao.impl.RoleDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SyncUserRoleDao extends RoleDao {
	@Autowired
	private IBaseDao<String, String> baseDao;
    /**
     * The code binds to the single placeholder, and every column of each matching row is returned.
     */
    private static final String SELECT_SQL_BY_CODE = "select * from PF_ORG_ROLE where role_code=?";

	public SyncUserRoleDao() {
	}
	
	public List<Map<String,Object>> queryRoleByCode(String roleCode){
		return baseDao.findByNativeSQLToListMap(SELECT_SQL_BY_CODE, roleCode);
	}

}
