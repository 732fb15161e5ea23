/*
 * Persistence for data-source permissions. It lists active non-library data sources and saves,
 * queries and deletes DataSourcePermission rows keyed by objId, along with their TablePermission
 * rows. It also reads data-package and table metadata through native SQL. HQL goes through the
 * injected IBaseDao instances with positional ? parameters, while the two native queries inline
 * their IDs through joinQuoted. For the same objId, deleteTablePermByObjId must run before
 * deletePermByObjId, because its subquery reaches the table rows only through the permission rows
 * that the other method deletes.
 */
package com.valdarex.tempo.datasource.plugin.permission.dao.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.dao.IPermDao;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PermDao implements IPermDao {

    /**
     * 查询非连接区数据源的HQL
     */
    private static final String QUERY_ALL_DATASOURCE = "from DataSourceModel d where d.status = '0' and d.isLib = '0' ";

    /**
     * 通过ID查询关联关系的HQL
     */
    private static final String QUERY_PERM_BY_OBJID = "from DataSourcePermission where objId = ?";

    /**
     * 删除权限的HQL
     */
    private static final String DELETE_PERM_BY_OBJID = "delete from DataSourcePermission where objId = ?";
    /**
     * The subquery turns an objId into the DataSourcePermission ids that TablePermission stores as
     * refId.
     */
    private static final String DELETE_PERM_TABLE_BY_OBJID = "delete from TablePermission where refId in (" +
        "\tselect id from DataSourcePermission where objId = ? )";

    /**
     * 组合权限的HQL
     */
    private static final String QUERY_PERM_TABLE_BY_REFID_LEFT = "from TablePermission where refId in (";
    private static final String QUERY_PERM_TABLE_BY_REFID_RIGHT = ")";

    /**
     * 查询数据包信息的SQL
     */
    private static final String QUERY_DATAPACKAGE_INFO_BY_ID = "SELECT D.ID AS ID,D.NAME AS NAME,D.DSID AS DSID FROM PF_TEMPO_MODEL_DIRECTION D WHERE D.ID IN ";

    /**
     * 查询数据包下的表的SQL
     */
    private static final String QUERY_TABLE_BY_DATAPACKAGE_ID = "SELECT D.ID AS ID,D.NAME AS NAME,D.ORIGINALNAME AS ORIGINALNAME,D.SCHEMANAME AS SCHEMANAME,D.TYPE AS TYPE,D.DSID AS DSID,D.CATALOG AS CATALOG,D.DIRECTIONID AS DIRECTIONID FROM PF_TEMPO_MODEL_TABLE D WHERE D.DIRECTIONID IN ";

    @Autowired
    private IBaseDao<DataSourceModel, String> baseDsDao;

    @Autowired
    private IBaseDao<DataSourcePermission, String> basePermDao;

    /**
     * 表维度权限DAO
     */
    @Autowired
    private IBaseDao<TablePermission, String> baseTablePermDao;

    @Override
    public List<DataSourceModel> queryDataSources(String tenantId) {
        // The base HQL ends with a space, so the tenant filter and the ordering can be appended
        // directly.
        String sql = QUERY_ALL_DATASOURCE;
        List<DataSourceModel> list = null;
        if(StringUtils.isNotBlank(tenantId)){
            sql += " and tenantId = ? order by name asc";
            Object[] param = new Object[] { tenantId };
            list = this.baseDsDao.list(sql,param);
        } else {
            sql += " order by name asc";
            list = this.baseDsDao.list(sql);
        }
        // The return value of changeMModelToIModel is ignored, so only changes made to ds itself
        // reach the caller; the same list is then filtered by removeUnsupportDatasource and
        // returned.
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    @Override
    public boolean deletePermByObjId(String objId) {
        // Returns true only when at least one row was removed, so an objId with no permissions
        // yields false.
        return this.basePermDao.delete(DELETE_PERM_BY_OBJID, new Object[] { objId }) > 0;
    }

    /**
     * 删除数据源维度权限信息
     * @param objId
     * @return
     */
    @Override
    public boolean deleteTablePermByObjId(String objId){
        return this.baseTablePermDao.delete(DELETE_PERM_TABLE_BY_OBJID, new Object[] { objId }) > 0;
    }

    @Override
    public boolean insertPerm(DataSourcePermission permission) {
        // Success is judged solely by save returning a non-null value.
        return this.basePermDao.save(permission) != null;
    }

    /**
     * 新增表权限信息
     * @param tablePermission
     * @return
     */
    @Override
    public boolean insertTablePerm(TablePermission tablePermission){
        return this.baseTablePermDao.save(tablePermission) != null;
    }

    @Override
    public List<DataSourcePermission> queryPermByObjId(String objId) {
        return this.basePermDao.list(QUERY_PERM_BY_OBJID, new Object[] { objId });
    }

    /**
     * 根据关联关系ID查询表权限
     * @param refIds
     * @return
     */
    @Override
    public List<TablePermission> queyTablePermByRefId(List<String> refIds){
        // Writes one ? per refId, so three ids give "refId in (?,?,?)"; null or empty input
        // returns a new empty list without querying.
        StringBuffer sql = new StringBuffer(QUERY_PERM_TABLE_BY_REFID_LEFT);
        if(refIds != null && refIds.size() > 0){
            for (int i = 0; i < refIds.size(); i++) {
                sql.append("?");
                if(i != refIds.size() - 1){
                    sql.append(",");
                }
            }
            sql.append(QUERY_PERM_TABLE_BY_REFID_RIGHT);
            return this.baseTablePermDao.list(sql.toString(), refIds.toArray());
        }
        return new ArrayList<TablePermission>();
    }

    @Override
    public List<Map<String, Object>> getDataPackageInfo(List<String> dataPackageIds) {
        // IDs are inlined into the SQL, not bound: ["a","b"] makes joinQuoted return a','b, and
        // the clause becomes IN ('a','b').
        String sql = QUERY_DATAPACKAGE_INFO_BY_ID + "('" + joinQuoted(dataPackageIds) +"')";
        return basePermDao.findByNativeSQLToListMap(sql);
    }

    @Override
    public List<Map<String, Object>> getTableByDataPackageIds(List<String> ids) {
        // Uses the same inlining as getDataPackageInfo, matching tables on DIRECTIONID.
        String sql = QUERY_TABLE_BY_DATAPACKAGE_ID + "('" + joinQuoted(ids) +"')";
        return basePermDao.findByNativeSQLToListMap(sql);
    }

    /**
     * 拼接IN条件的值，单引号转义后以','连接
     */
    private static String joinQuoted(List<String> ids) {
        // Null input returns null; an empty list joins to an empty string.
        if (ids == null) {
            return null;
        }
        List<String> escaped = new ArrayList<String>();
        for (String id : ids) {
            // Doubling each single quote keeps an ID such as o'b inside its literal, written as
            // 'o''b'.
            escaped.add(StringUtils.replace(id, "'", "''"));
        }
        return StringUtils.join(escaped, "','");
    }
}
