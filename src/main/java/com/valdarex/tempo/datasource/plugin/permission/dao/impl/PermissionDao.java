/*
 * Every method queries data sources and their permission links: data sources granted to a set of
 * object IDs, a data source by code, the library connection, model connections, and the table,
 * row/column and organisation grants tied to a data source or data package. Variable-length IN
 * clauses get one positional ? per element, and the same list is passed as the parameter array, so
 * placeholders and bound values line up. The list results of queryDataSourceByPerm,
 * queryDataSourceByPermNoModel, queryModelDataSource and queryDataSourceByCodes go through
 * changeMModelToIModel for each element and then removeUnsupportDatasource, as
 * PermDao.queryDataSources does.
 */
package com.valdarex.tempo.datasource.plugin.permission.dao.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.permission.dao.IPermissionDao;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PermissionDao implements IPermissionDao{
    /**
     * 通过权限项查询数据源
     */
    private static final String QUERY_DATASOURCE_BY_PERM_LEFT = "from DataSourceModel d where d.status = '0' and d.id in ( select p.priviId from DataSourcePermission p  where p.objId in (";
    private static final String QUERY_DATASOURCE_BY_PERM_RIGHT = "))";

    /**
     * Same as QUERY_DATASOURCE_BY_PERM_LEFT, but it also drops type 'paes', type 'mmodel' and rows
     * flagged isModel = 1.
     */
    private static final String QUERY_DATASOURCE_BY_PERM_NO_MODEL_LEFT = "from DataSourceModel d where d.status = '0' and d.type!='paes' and (d.isModel <> 1 and d.type !='mmodel') and d.id in ( select p.priviId from DataSourcePermission p  where p.objId in (";
    private static final String QUERY_DATASOURCE_BY_PERM_NO_MODEL_RIGHT = "))";

    /**
     * 通过ID查询关联关系
     */
    private static final String QUERY_DATASOURCE_BY_ID = " from DataSourcePermission  where priviId = ? and objId in (";

    /**
     * 通过数据源ID查询数据源权限关联关系
     */
    private static final String QUERY_DATASOURCE_PERMISSION_BY_PRIVIID = " from DataSourcePermission where priviId = ?";

    /**
     * 通过数据源ID查询表权限关联关系
     */
    private static final String QUERY_TABLE_PERMISSION_BY_DSID = " from TablePermission where refId in ( select id from DataSourcePermission where priviId = ? )";

    /**
     * 查询下级组织的权限信息
     */
    private static final String QUERY_PROGENY_ORG_PERM = "select new map(o.id as orgId, o.dLevelCode as dLevelCode) from DataSourcePermission p, Organization o where p.objId = o.id and p.hasProgeny = '1'";

	/**
	 * 根据CODE查询数据源
	 */
	private static final String FIND_BY_CODE_NO_PERM = "FROM DataSourceModel d WHERE d.code = ?";

    /**
     * 数据连接
     */
    private static final String FIND_DATASOURCE_LIB = "FROM DataSourceModel where islib = '1'";
	/**
     * 模型数据连接
     */
    private static final String FIND_MODEL_DS="FROM DataSourceModel where status='0' and (type = 'mmodel' or isModel = 1)";

    /**
     * 通过CODE查询数据源
     */
    private static final String FIND_IN_CODE_NOT_LIB = "FROM DataSourceModel d where d.code in (";

    /**
     * 组合权限的HQL
     */
    private static final String QUERY_PERM_TABLE_BY_REFID_LEFT = "from TablePermission where refId in (";
    private static final String QUERY_PERM_TABLE_BY_REFID_RIGHT = ")";

    /**
     * 根据关联关系ID去查询数据行列权限
     */
    private static final String QUERY_DATA_PRIVILEGE_COL_BY_REFID = "from TempoDataPrivilegeCol where refId in ( ";

    /**
     * 根据数据源编码去查询数据行列权限
     */
    private static final String QUERY_DATA_PRIVILEGE_BY_DSCODE = "from TempoDataPrivilege where dataSourceCode = ?";

    /**
     * 根据数据包ID去查询表维度权限信息
     */
    private static final String QUERY_PERM_TABLE_BY_DATAPACKAGE_ID = "from TablePermission where dataPackageId = ?";

    @Autowired
    private IBaseDao<DataSourceModel, String> baseDsDao;

    @Autowired
    private IBaseDao<DataSourcePermission, String> baseDsPermDao;

    @Autowired
    private IBaseDao<TablePermission, String> baseTablePermDao;

    @Autowired
    private IBaseDao<TempoDataPrivilegeCol, String> basePriviColDao;

    @Autowired
    private IBaseDao<TempoDataPrivilege, String> basePriviDao;

    @Autowired
    private IBaseDao<Map<String, Object>, String> baseMapDao;

    @Override
    public List<DataSourceModel> queryDataSourceByPerm(List<String> objId) {
        StringBuffer sql = new StringBuffer(QUERY_DATASOURCE_BY_PERM_LEFT);
        // For two objIds the HQL ends "( ? , ? ))order by d.name asc ", with the values bound in
        // list order.
        for(int i=0 ;i<objId.size() ; i++){
            sql.append(" ? ");
            if(i != objId.size()-1){
                sql.append(",");
            }
        }
        sql.append(QUERY_DATASOURCE_BY_PERM_RIGHT + "order by d.name asc ");
        List<DataSourceModel> list = this.baseDsDao.list(sql.toString(), objId.toArray());
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    @Override
    public List<DataSourceModel> queryDataSourceByPermNoModel(List<String> objId) {
        StringBuffer sql = new StringBuffer(QUERY_DATASOURCE_BY_PERM_NO_MODEL_LEFT);
        for(int i=0 ;i<objId.size() ; i++){
            sql.append(" ? ");
            if(i != objId.size()-1){
                sql.append(",");
            }
        }
        // Unlike queryDataSourceByPerm, this appends no ORDER BY.
        sql.append(QUERY_DATASOURCE_BY_PERM_NO_MODEL_RIGHT);
        List<DataSourceModel> list = this.baseDsDao.list(sql.toString(), objId.toArray());
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);

        return list;
    }

    @Override
    public List<DataSourcePermission> queryPermissonDataSourceById(String dataSourceId, List<String> objId) {
        StringBuffer sql = new StringBuffer(QUERY_DATASOURCE_BY_ID);
        for (int i=0 ;i<objId.size() ; i++){
            sql.append(" ? ");
            if(i != objId.size()-1){
                sql.append(",");
            }
        }
        sql.append(")");
        // The caller's list is modified here. dataSourceId is appended and the list is reversed so
        // that it binds priviId first; for example, [a,b] becomes [ds,b,a]. Order within the IN
        // list does not change which rows match.
        objId.add(dataSourceId);
        Collections.reverse(objId);
        return this.baseDsPermDao.list(sql.toString(), objId.toArray());
    }

    @Override
    public DataSourceModel queryDataSourceByCode(String code) {
        // The code is bound to the single ? and the converted model is returned.
        DataSourceModel model = this.baseDsDao.get(FIND_BY_CODE_NO_PERM, new String[] { code });
        return DBInfoUtil.changeMModelToIModel(model);
    }

    @Override
    public DataSourceModel queryDataSourceLib() {
        // Returns only the first library data source found, or null when there is none.
        List<DataSourceModel> list = this.baseDsDao.list(FIND_DATASOURCE_LIB);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

	@Override
    public List<DataSourceModel> queryModelDataSource(String tenantId){ //找出数据连接下的模型连接
        // Selects active model connections, meaning type mmodel or isModel 1; a blank tenantId
        // skips the tenant filter, as in PermDao.queryDataSources.
        String sql = FIND_MODEL_DS;
        List<DataSourceModel> list = null;
        if(StringUtils.isNotBlank(tenantId)){
            sql += " and tenantId = ?  order by name asc";
            Object[] param = new Object[] { tenantId };
            list = this.baseDsDao.list(sql,param);
        } else {
            sql += "  order by name asc";
            list = this.baseDsDao.list(sql);
        }
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }



    @Override
    public List<DataSourceModel> queryDataSourceByCodes(List<String> codes) {
        // Filters on code alone, with no status or isLib condition; this method appends the
        // closing parenthesis and the name ordering itself.
        StringBuffer sql = new StringBuffer(FIND_IN_CODE_NOT_LIB);
        for (int i = 0; i < codes.size(); i++) {
            sql.append(" ? ");
            if (i != codes.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(" ) order by d.name asc ");
        List<DataSourceModel> list = baseDsDao.list(sql.toString(), codes.toArray());
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    /**
     * 根据关联关系ID查询表权限
     * @param refIds
     * @return
     */
    @Override
    public List<TablePermission> queryTablePermByRefId(List<String> refIds){
        // Writes one ? per refId; null or empty input returns a new empty list without querying.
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

    /**
     * 根据关联关系ID查询数据行列权限
     * @param refIds
     * @return
     */
    @Override
    public List<TempoDataPrivilegeCol> queryDataPrivilegeColByRefId(Object[] refIds){
        // The array is passed straight through as the parameter values; null or empty input
        // returns an empty list without querying.
        StringBuffer sql = new StringBuffer(QUERY_DATA_PRIVILEGE_COL_BY_REFID);
        if(refIds != null && refIds.length > 0){
            for (int i = 0; i < refIds.length; i++) {
                sql.append("?");
                if(i != refIds.length - 1){
                    sql.append(",");
                }
            }
            sql.append(")");
            return this.basePriviColDao.list(sql.toString(), refIds);
        }
        return new ArrayList<TempoDataPrivilegeCol>();
    }

    /**
     * 根据数据源编码查询数据行列权限
     * @param dataSourceCode
     * @return
     */
    @Override
    public List<TempoDataPrivilege> queryDataPrivilegeByDsCode(String dataSourceCode){
        return this.basePriviDao.list(QUERY_DATA_PRIVILEGE_BY_DSCODE, new Object[] { dataSourceCode });
    }

    @Override
    public List<Map<String, Object>> queryProgenyPermOrgInfo() {
        // Rows come back as maps built by the HQL select new map and are read through the
        // Map-typed DAO.
        return this.baseMapDao.list(QUERY_PROGENY_ORG_PERM);
    }

    /**
     * 根据数据源ID查询数据源权限配置关联关系
     * @param dataSourceId
     * @return
     */
    @Override
    public List<DataSourcePermission> queryDataSourcePermissionByDsId(String dataSourceId){
        // Returns every permission link pointing at this data source, whatever its objId.
        return this.baseDsPermDao.list(QUERY_DATASOURCE_PERMISSION_BY_PRIVIID, new Object[] { dataSourceId });
    }

    /**
     * 根据数据源ID查询表权限配置关联关系
     * @param dataSourceId
     * @return
     */
    @Override
    public List<TablePermission> queryTablePermissionByDsId(String dataSourceId){
        // The subquery collects every DataSourcePermission id for the data source, so all table
        // grants under it are returned across all objIds.
        return this.baseTablePermDao.list(QUERY_TABLE_PERMISSION_BY_DSID, new Object[] { dataSourceId });
    }

    /**
     * 根据数据包ID查询表维度权限信息
     * @param dataPackageId
     * @return
     */
    @Override
    public List<TablePermission> queryTablePermissionByDataPackageId(String dataPackageId){
        // Matches on dataPackageId directly, with no join through DataSourcePermission.
        return this.baseTablePermDao.list(QUERY_PERM_TABLE_BY_DATAPACKAGE_ID, new Object[] { dataPackageId });
    }

}
