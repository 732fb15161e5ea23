/*
 * Implements the data source DAO on top of a generic base DAO. Each method builds an HQL string
 * from a fixed query prefix, adds optional filters as positional ? parameters in the same order as
 * their values, and passes the text and values to the base DAO. The listing methods other than
 * listDataSource pass each returned model through DBInfoUtil.changeMModelToIModel and then
 * DBInfoUtil.removeUnsupportDatasource. Sort column and direction come from the sidx and sord map
 * entries. They are joined into the query text rather than bound, so they are added only after
 * isSafeOrder accepts them. Bulk delete and status updates build an in(...) list with one
 * placeholder per id.
 */
package com.valdarex.tempo.datasource.dao.impl;

import com.valdarex.tempo.datasource.dao.IDataSourceDao;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DsDao implements IDataSourceDao {
    /**
     * Left open: each delete method appends its own placeholders and the closing parenthesis.
     */
    private final static String DELETE_DATASOURCE = "delete from DataSourceModel where id in( ";
    /**
     * Matches either id or code, so the caller binds the same value twice.
     */
    private final static String QUERY_DATASOURCE_BY_ID = "from DataSourceModel where id = ? or code = ?";
    private final static String QUERY_DATASOURCE_BY_NAME = "from DataSourceModel ds where ds.name = ?";
    /**
     * The 1=1 lets every optional filter be appended the same way, as " and ...". Records with
     * islib = '1' are excluded from every query built on this prefix.
     */
    private final static String QUERY_DATASOURCE = "from DataSourceModel where 1=1 and islib != '1'";
    private final static String QUERY_SOURCE_CODE_DATASOURCE = "from DataSourceModel where sourceCode is not null and sourceCode <> ''";
    private final static String UPDATE_DATASOURCE_STATUS = "update DataSourceModel t set t.status = ? where t.id in(";
    private final static String QUERY_DATASOURCE_LIB = "from DataSourceModel where islib = '1'";
    private final static String QUERY_DATASOURCE_ALL_ACTIVE = "from DataSourceModel where status = '0'";
    /**
     * Joins data models to a data source by matching the model name to the source code, restricted
     * to one source id.
     */
    private final static String QUERY_DATASOURCE_USED_COUNT = "from DataModel dm,DataSourceModel dsm where dm.name = dsm.code and dsm.id = ?";

    // sort column names allowed in an order by clause
    private final static Pattern ORDER_COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * Runs every query this class builds; all methods delegate to it.
     */
    @Autowired
    private IBaseDao<DataSourceModel,String> baseDao;

    /**
     * Selects the sources with a non-empty sourceCode, without the islib or status filters used
     * elsewhere, then converts and prunes them like the other listings.
     */
    @Override
    public List<DataSourceModel> listSubscribeDataSources() {
        StringBuffer queryUser = new StringBuffer(QUERY_SOURCE_CODE_DATASOURCE);
        List<DataSourceModel> list = baseDao.list(queryUser.toString());
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    /**
     * Adds a name substring filter and a tenant filter only when those entries are non-blank; a
     * missing key just skips the filter. For name "erp" the bound value is "%erp%". params itself
     * must not be null.
     */
    @Override
    public List<DataSourceModel> listDataSources(Map<String, String> params) {
        StringBuffer queryUser = new StringBuffer(QUERY_DATASOURCE);
        String name = params.get("name");
        List<Object> queryParams = new ArrayList<>();
        if(name != null&&StringUtils.isNotBlank(name)){
            queryUser.append(" and name like ?");
            queryParams.add("%"+name.toString()+"%");
        }
        String tenantId = params.get("tenantId");
        if(StringUtils.isNotBlank(tenantId)){
            queryUser.append(" and tenantId = ?");
            queryParams.add(tenantId);
        }
        // This is empty unless sidx and sord pass the checks. It goes last because order by must
        // follow all where conditions.
        String orderStr = getOrderSql(params);
        queryUser.append(orderStr);
        List<DataSourceModel> list = baseDao.list(queryUser.toString(),queryParams.toArray());
        for(DataSourceModel ds: list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    @Override
    public List<DataSourceModel> listAllActiveDataSource(Map<String, String> params) {
        StringBuffer queryUser = new StringBuffer(QUERY_DATASOURCE);
        queryUser.append(" and status != '1' ");
        String name = params.get("name");
        List<Object> queryParams = new ArrayList<>();
        if(name != null&&StringUtils.isNotBlank(name)){
            queryUser.append(" and name like ?");
            queryParams.add("%"+name.toString()+"%");
        }
        String tenantId = params.get("tenantId");
        if(StringUtils.isNotBlank(tenantId)){
            queryUser.append(" and tenantId = ?");
            queryParams.add(tenantId);
        }
        String orderStr = getOrderSql(params);
        queryUser.append(orderStr);
        List<DataSourceModel> list = baseDao.list(queryUser.toString(),queryParams.toArray());
        for(DataSourceModel ds: list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    @Override
    public List<DataSourceModel> listAllNonMMDataSource(Map<String, String> params) {
        StringBuffer queryUser = new StringBuffer(QUERY_DATASOURCE);
        // The null test keeps rows that have no isModel value at all.
        queryUser.append(" and (isModel = 0 or isModel is null) and status != '1' ");
        String name = params.get("name");
        List<Object> queryParams = new ArrayList<>();
        if(name != null&&StringUtils.isNotBlank(name)){
            queryUser.append(" and name like ?");
            queryParams.add("%"+name.toString()+"%");
        }
        String tenantId = params.get("tenantId");
        if(StringUtils.isNotBlank(tenantId)){
            queryUser.append(" and tenantId = ?");
            queryParams.add(tenantId);
        }
        String orderStr = getOrderSql(params);
        queryUser.append(orderStr);
        List<DataSourceModel> list = baseDao.list(queryUser.toString(),queryParams.toArray());
        for(DataSourceModel ds : list) {
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }

    /**
     * Paged form of listDataSources. Values collect in an Object array through ArrayUtils.add,
     * which returns a new array each time, so the result is reassigned. The sorting is written
     * inline but applies the same checks as getOrderSql.
     */
    @Override
    public GridView findDataSourceByPage(Map params, PageAble pageAble) {
        StringBuffer queryDataSource = new StringBuffer(QUERY_DATASOURCE);
        Object name = params.get("name");
        Object[] queryParams = {};
        if(name != null&&StringUtils.isNotBlank(name.toString())){
            queryDataSource.append(" and name like ?");
            queryParams = ArrayUtils.add(queryParams,"%"+name.toString()+"%");
        }
        // The raw map is cast, so a tenantId value that is not a String throws ClassCastException.
        String tenantId = (String) params.get("tenantId");
        if(StringUtils.isNotBlank(tenantId)){
            queryDataSource.append(" and tenantId = ?");
            queryParams = ArrayUtils.add(queryParams,tenantId);
        }
        String sidx = (String) params.get("sidx");
        String sord = (String) params.get("sord");
        if(sidx != null&&sord != null&& StringUtils.isNotBlank(sidx) && StringUtils.isNotBlank(sord)
                && isSafeOrder(sidx, sord)){
            queryDataSource.append(" order by ");
            queryDataSource.append(" ");
            queryDataSource.append(sidx);
            queryDataSource.append(" ");
            queryDataSource.append(sord);
        }
        GridView gridView = baseDao.list(queryDataSource.toString(),queryParams,pageAble);
        List<?> rows = gridView.getRows();
        // Each row is cast to DataSourceModel, which relies on the query selecting only that
        // entity.
        for(Object row:rows){
            DBInfoUtil.changeMModelToIModel((DataSourceModel) row);
        }
        DBInfoUtil.removeUnsupportDatasource(rows);
        return gridView;
    }

    /**
     * Returns the non-library records with no filter or sort, and without conversion or removal of
     * unsupported sources.
     */
    @Override
    public List<DataSourceModel> listDataSource() {
        return baseDao.list(QUERY_DATASOURCE);
    }

    @Override
    public boolean insertDataSource(DataSourceModel dataSource) {
        // A null result from the base DAO counts as failure.
        return baseDao.save(dataSource)==null?false:true;
    }

    @Override
    public boolean updateDataSource(DataSourceModel dataSource) {
        return baseDao.update(dataSource)==null?false:true;
    }

    /**
     * Deletes by the record's id and returns true when at least one row was removed. The single ?
     * is bound from a map keyed "id", so the base DAO's map overload of delete decides how it is
     * matched.
     */
    @Override
    public boolean deleteDataSource(DataSourceModel dataSource) {
        Map<String,String> params = new HashMap<>();
        params.put("id",dataSource.getId());
        StringBuffer deleteDataSourceSql = new StringBuffer(DELETE_DATASOURCE);
        deleteDataSourceSql.append("?)");
        int result = baseDao.delete(deleteDataSourceSql.toString(),params);
        return result>0?true:false;
    }

    @Override
    public boolean deleteDataSource(String dataSourceId) {
        StringBuffer deleteUsersSql = new StringBuffer(DELETE_DATASOURCE);
        // A blank id returns false without running any query.
        if(StringUtils.isNotBlank(dataSourceId)){
            Object[] params = {dataSourceId};
            deleteUsersSql.append("?)");
            int result = baseDao.delete(deleteUsersSql.toString(),params);
            return result>0?true:false;
        }
        return false;
    }

    /**
     * Appends "?," once per id, then overwrites the last character with ")". For ids [a, b] the
     * text ends "in( ?,?)". Ids are bound in list order, and a non-empty list is assumed.
     */
    @Override
    public boolean deleteDataSource(List<String> dataSourceIds) {
        StringBuffer deleteUsersSql = new StringBuffer(DELETE_DATASOURCE);
        for(String id : dataSourceIds){
            deleteUsersSql.append("?,");
        }
        deleteUsersSql.replace(deleteUsersSql.length()-1,deleteUsersSql.length(),")");

        int result = baseDao.delete(deleteUsersSql.toString(),dataSourceIds.toArray());
        return result>0?true:false;
    }

    /**
     * Matches on id or code and uses the first row when several match. Returns what
     * changeMModelToIModel gives for that row, or null when nothing matches.
     */
    @Override
    public DataSourceModel getDataSourceById(String dataSourceId) {
        Object[] params = {dataSourceId,dataSourceId};
        List<DataSourceModel> userList = baseDao.list(QUERY_DATASOURCE_BY_ID,params);
        if(userList != null && userList.size() > 0) {
            DataSourceModel model = userList.get(0);
            return DBInfoUtil.changeMModelToIModel(model);
        }
        return null;
    }

    @Override
    public long getDataSourceUsedCount(String dataSourceId) {
        // Counts the data models whose name equals this source's code.
        long result = baseDao.count(QUERY_DATASOURCE_USED_COUNT,new Object[]{dataSourceId});
        return result;
    }

    @Override
    public boolean isExistDataSourceName(DataSourceModel dataSource, String id) {
        StringBuffer queryDataSource = new StringBuffer(QUERY_DATASOURCE_BY_NAME);
        String dataSourceName = dataSource.getName();
        Object[] params = {dataSourceName};
        // Each optional clause adds its value right after the one before it, so the ? marks and
        // values stay aligned.
        if(StringUtils.isNotBlank(id)){
            queryDataSource.append(" and id != ?");
            params = ArrayUtils.add(params,id);
        }
        if(StringUtils.isNotBlank(dataSource.getTenantId())){
            queryDataSource.append(" and tenantId = ?");
            params = ArrayUtils.add(params,dataSource.getTenantId());
        }

        List<DataSourceModel> list = baseDao.list(queryDataSource.toString(),params);
        // True when any other record already uses the name.
        return list.size()>0?true:false;
    }

    @Override
    public boolean updateDataSourceStatus(String status, List<String> ids) {
        StringBuffer updateStatusSql = new StringBuffer(UPDATE_DATASOURCE_STATUS);
        for(String id : ids){
            updateStatusSql.append("?,");
        }
        // Same placeholder building as deleteDataSource(List): the trailing comma becomes the
        // closing parenthesis.
        updateStatusSql.replace(updateStatusSql.length()-1,updateStatusSql.length(),")");
        //要修改的状态
        ids.add(0,status);
        // The status goes first because its ? comes before the in(...) list. Because add(0, ...)
        // changes the caller's list, that list must be mutable, and afterwards it holds the status
        // at index 0.
        int result =  baseDao.update(updateStatusSql.toString(),ids.toArray());
        return result >0 ? true:false;
    }

    /**
     * Builds " order by <sidx> <sord>" with a leading space so it can be appended directly, or ""
     * when either value is missing, blank or rejected. For sidx "name" and sord "desc" it yields "
     * order by name desc".
     */
    private String getOrderSql(Map params){
        String sidx = (String) params.get("sidx");
        String sord = (String) params.get("sord");
        String orderStr = "";
        if(sidx != null&&sord != null&& StringUtils.isNotBlank(sidx) && StringUtils.isNotBlank(sord)
                && isSafeOrder(sidx, sord)){
            orderStr = " order by "+sidx +" "+ sord;
        }
        return orderStr;
    }

    // only a plain column name and asc/desc may go into the order by clause
    private boolean isSafeOrder(String sidx, String sord){
        // The column must start with a letter or underscore and then use only letters, digits,
        // underscores and dots, as in "ds.name". The direction must be asc or desc in any case.
        // Both are checked after trimming, but callers append the values untrimmed.
        String direction = sord.trim();
        return ORDER_COLUMN.matcher(sidx.trim()).matches()
                && ("asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction));
    }

    /**
     * Returns the first library record as stored, without conversion, or null when none exists.
     */
    @Override
    public DataSourceModel getDataSourceLib() {
        List<DataSourceModel> list = baseDao.list(QUERY_DATASOURCE_LIB);
        if(list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public DataSourceModel saveDataSourceLib(DataSourceModel dataSource) {
        // Returns the base DAO's result directly rather than a success flag.
        return baseDao.save(dataSource);
    }

    @Override
    public DataSourceModel updateDataSourceLib(DataSourceModel dataSource) {
        return baseDao.update(dataSource);
    }

    /**
     * Keeps only records with status '0', then converts and prunes them like the other listings.
     */
    @Override
    public List<DataSourceModel> getAllActiveDataSource() {
        List<DataSourceModel> list = baseDao.list(QUERY_DATASOURCE_ALL_ACTIVE);
        for(DataSourceModel ds : list){
            DBInfoUtil.changeMModelToIModel(ds);
        }
        DBInfoUtil.removeUnsupportDatasource(list);
        return list;
    }
}
