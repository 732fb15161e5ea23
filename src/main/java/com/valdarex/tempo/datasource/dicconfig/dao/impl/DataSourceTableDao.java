/*
 * Reads modelled data-source metadata (folders, tables and views, and columns) with native SQL.
 * Each method passes an alias array alongside its query. The data-source or table id is always
 * bound first, and optional filters append their own placeholders in the order their values are
 * added.
 */
package com.valdarex.tempo.datasource.dicconfig.dao.impl;

import com.valdarex.tempo.datasource.dicconfig.dao.IDataSourceTableDao;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DataSourceTableDao implements IDataSourceTableDao {

    private static final String QUERY_MODELDS_FOLDERS = "select t.id as id, t.name as name, t.pid as pid, t.dsid as dsid from PF_TEMPO_MODEL_DIRECTION t where t.dsid = ?";


    private static final String QUERY_MODELDS_TABLES = "select t.id as id, t.name as name, t.originalname as originalname, t.catalog as catalogname, t.schemaname as schemaname, t.type as type, t.dsid as dsid, t.directionid as pid from PF_TEMPO_MODEL_TABLE t where t.type in ('TABLE','VIEW') and t.dsid = ? ";

    /**
     * Tables whose folder is flagged isdatapackage = '1' are excluded, and the requested name is
     * compared with originalname, not name.
     */
    private static final String GET_MODELDS_TABLE = "select  t.id as id, t.name as name, t.originalname as originalname, t.catalog as catalogname, t.schemaname as schemaname, t.type as type, t.dsid as dsid, t.directionid as pid from PF_TEMPO_MODEL_TABLE t where t.directionid not in (select id from PF_TEMPO_MODEL_DIRECTION where isdatapackage = '1') and t.dsid = ? and t.originalname = ? ";

    private static final String QUERY_MODELDS_COLUMNS = "select t.name as name, t.comments as title, t.datatype as datatype, t.type as typename from PF_TEMPO_MODEL_COLUMN t where t.tableid = ?";

    @Autowired
    private IBaseDao<Object, String> baseDao;

    @Override
    public List<Map<String, Object>> queryModelDsFolders(String dsId) {
        return this.baseDao.findByNativeSQLWithAlias(QUERY_MODELDS_FOLDERS, new Object[]{dsId}, new String[]{"id", "name", "pId", "dsId"});
    }

    @Override
    public List<Map<String, Object>> queryModelDsTables(String dsId, String keywords) {
        String sql = QUERY_MODELDS_TABLES;
        List<Object> params = new ArrayList<Object>();

        params.add(dsId);
        if (StringUtils.isNotBlank(keywords)) {
            // Each underscore and percent gets a backslash in front so it is escaped in the LIKE
            // pattern. The text is then upper-cased to pair with upper(name); for example "ab_c%"
            // becomes "AB\_C\%" and is bound as "%AB\_C\%%".
            keywords = keywords.replaceAll("_", "\\\\_");
            keywords = keywords.replaceAll("%", "\\\\%").toUpperCase();
            sql += " and upper(name) like ?";
            params.add("%" + keywords + "%");
        }

        // The alias array follows the select list's order, using camel-cased spellings such as
        // originalName and pId.
        return this.baseDao.findByNativeSQLWithAlias(sql, params.toArray(), new String[]{"id", "name", "originalName", "catalogName", "schemaName", "type", "dsId", "pId"});
    }

    @Override
    public List<Map<String, Object>> queryModelDsColumn(String tableId) {
        return this.baseDao.findByNativeSQLWithAlias(QUERY_MODELDS_COLUMNS, new Object[]{tableId}, new String[]{"name", "title", "dataType", "typeName"});
    }

    @Override
    public Map<String, Object> getModelDsTable(String dsId, String catalog, String schema, String name) {
        // GET_MODELDS_TABLE's two placeholders take dsId and then name, so those are added first
        // and catalog and schema follow in the order their clauses are appended.
        String sql = GET_MODELDS_TABLE;
        List<Object> param = new ArrayList<>();
        param.add(dsId);
        param.add(name);
        // A blank catalog or schema adds no condition, so any value matches, whereas
        // DictionaryMappingDao.buildWhere requires null in that case.
        if (StringUtils.isNotBlank(catalog)) {
            sql += " and t.catalog = ? ";
            param.add(catalog);
        }
        if (StringUtils.isNotBlank(schema)) {
            sql += " and t.schemaname = ? ";
            param.add(schema);
        }
        return this.baseDao.findOneByNativeSQLWithAlias(sql, param.toArray(), new String[]{"id", "name", "originalName", "catalogName", "schemaName", "type", "dsId", "pId"});
    }
}
