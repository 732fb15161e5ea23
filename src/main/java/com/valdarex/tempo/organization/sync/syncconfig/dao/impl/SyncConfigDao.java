/*
 * Reads and writes the sync configuration entity through the shared base DAO. It mixes HQL over
 * SyncConfigInfo with one native SQL lookup on pf_org_role. Paging and dialect handling live in
 * list, while the other methods are single queries whose results are reduced to booleans, lists or
 * a nullable string.
 */
package com.valdarex.tempo.organization.sync.syncconfig.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.sync.syncconfig.dao.ISyncConfigDao;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 组织同步配置文件数据层实现类
 */
@Repository
public class SyncConfigDao implements ISyncConfigDao {

    @Autowired
    private IBaseDao<SyncConfigInfo, Long> baseDao;


    /**
     * 根据条件查询数据
     */
    private static final String SQL_LIST = "from SyncConfigInfo ";

    /**
     * 更新数据
     */
    private static final String SQL_UPDATE = "update SyncConfigInfo set xPathOrValue = ?,description=? where id = ?";

    /**
     * 根据roleCode查询roleId
     */
    private static final String QUERY_ROLEID_BY_CODE = "select ID from pf_org_role r where r.role_code = ?";

    @Override
    public GridView list(Map<String, Object> params) {
        PageAble pageAble = PageAble.createPage(params);
        String name = (String) params.get("name");

        String sql = SQL_LIST;
        Object[] arr = null;
        if (name != null && !"".equals(name)) {
            // A name of " abc " becomes "%abc%" and is matched against keyCode or xPathOrValue; a
            // null or empty name leaves arr null, and every row is listed.
            name = "%" + name.trim() + "%";
            sql = sql + " where keyCode like ? or xPathOrValue like ?";
            arr = new Object[] { name, name };
        }

        // On an Informix dialect, the total is counted on the unordered query and the page is
        // fetched without its own count. That total is then copied into the grid's record count,
        // while other dialects let baseDao.list do both.
        if (baseDao.getDialectString().toLowerCase().indexOf("informix") > -1) {
            Long count = this.baseDao.count(sql, arr);
            GridView grid = this.baseDao.listNoCount(sql + "  order by sort  ",
                    arr, pageAble);
            grid.setRecords(count.intValue());
            return grid;
        }
        sql = sql + "  order by sort  ";
        return this.baseDao.list(sql, arr, pageAble);
    }


    /**
     * 查询同步配置表
     */
    @Override
    public List<SyncConfigInfo> listByType(String type) {
        String whereSql = " where type = '3' or type = " + type;
        // This query has no order by, so rows come back in database order, unlike list, which
        // sorts by sort.
        return baseDao.list(SQL_LIST + whereSql);

    }

    @Override
    public long count() {
       return   baseDao.count("from SyncConfigInfo");
    }

    @Override
    public boolean insert(SyncConfigInfo syncConfigInfo) {
        return baseDao.save(syncConfigInfo) != null ? true : false;
    }


    /**
     * 更新数据
     */
    @Override
    public boolean update(SyncConfigInfo syncConfigInfo) {
        // Only xPathOrValue and description are rewritten; keyCode, keyValue, sort and type keep
        // their stored values.
        String[] params = new String[]{syncConfigInfo.getxPathOrValue(),syncConfigInfo.getDescription(),syncConfigInfo.getId()}  ;
        // Returns true when at least one row with that id was updated, so an unknown id gives
        // false.
        return   baseDao.update(SQL_UPDATE, params) >0? true : false;
    }


    /**
     * 根据角色编码查询角色主键
     */
    @Override
    public String queryRoleIdByCode(String roleCode) {
        // A null or blank code returns null without touching the database.
        if (roleCode == null || roleCode.trim().equals("") ){
            return null;
        }
        List<Map<String, Object>> res = baseDao.findByNativeSQLToListMap(QUERY_ROLEID_BY_CODE,new String[]{roleCode});
        if (res == null || res.size() ==0 ){
            return null;
        }
        // Only the first matching row is used, and a null or blank ID column also yields null.
        if (res.get(0).get("ID") == null || res.get(0).get("ID").toString().trim().equals("")){
            return null;
        }
        return res.get(0).get("ID").toString();
    }

}
