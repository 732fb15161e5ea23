/*
 * Reads and writes DictionaryMapping records, each naming a source data source, catalog, schema,
 * table and column. Queries are HQL over the entity, except getTableByDsId, which uses native SQL
 * on PF_TEMPO_DIC_MAPPING. Optional filters are appended as text while their values go into a
 * parameter array in the same order, so each question mark meets the right value. The two
 * buildWhere overloads return a where clause together with its ordered values. getBySrc and
 * getBySrcTable prefix that clause with the shared from clause.
 */
package com.valdarex.tempo.datasource.dicconfig.dao.impl;

import com.valdarex.tempo.datasource.dicconfig.dao.IDictionaryMappingDao;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Tenancy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DictionaryMappingDao implements IDictionaryMappingDao {

    @Autowired
    private IBaseDao<DictionaryMapping, String> baseDao;

    private static final String LIST_MAPPINGS = " from DictionaryMapping t ";

    private static final String DELETE_MAPPING = " delete from DictionaryMapping t ";

    private static final String QUERY_BY_ID = " from DictionaryMapping t where t.id = ? ";

    private static final String QUERY_TABLE_BY_DSID = "SELECT T.SRC_DS_ID as dsId, T.SRC_CATALOG_NAME as catalogname, T.SRC_SCHEMA_NAME as schemaname, T.SRC_TABLE_NAME as name, T.SRC_TABLE_TITLE as title FROM PF_TEMPO_DIC_MAPPING T WHERE T.SRC_DS_ID = ? ";

    @Override
    public GridView list(Map params, PageAble pa) {

        // "where 1 = 1" is always true and lets every optional filter below begin with "and"
        // whether or not earlier filters were added.
        String sql = LIST_MAPPINGS + "where 1 = 1 ";

        Tenancy te = (Tenancy) params.get("tenancy");
        String srcDsId = (String) params.get("srcDsId");
        String srcCatalog = (String) params.get("srcCatalog");
        String srcSchema = (String) params.get("srcSchema");
        String srcTable = (String) params.get("srcTable");
        // Starts empty and grows by one value per filter added; ArrayUtils.add returns a new
        // array, which is why each call is reassigned. With no filters the query runs without
        // parameters.
        Object[] param = new Object[0];
        // The tenant filter applies only when the map holds a Tenancy with a non-blank id;
        // otherwise mappings of every tenant are listed.
        if (!(te == null || StringUtils.isBlank(te.getId()))) {
            sql += " and t.tenantId = ? ";
            param = ArrayUtils.add(param, te.getId());
        }
        if (StringUtils.isNotBlank(srcDsId)) {
            sql +=  " and t.srcDsId = ? ";
            param = ArrayUtils.add(param, srcDsId);
        }

        if (StringUtils.isNotBlank(srcCatalog)) {
            sql += " and t.srcCatalog = ? ";
            param = ArrayUtils.add(param, srcCatalog);
        }

        if (StringUtils.isNotBlank(srcSchema)) {
            sql += " and t.srcSchema = ? ";
            param = ArrayUtils.add(param, srcSchema);
        }

        if (StringUtils.isNotBlank(srcTable)) {
            sql += " and t.srcTable = ? ";
            param = ArrayUtils.add(param, srcTable);
        }
        GridView list = this.baseDao.list(sql, param,pa);
        return list;
    }

    @Override
    public List<DictionaryMapping> listAll(Map params) {

        // Only enabled mappings (isAble = '1') are returned, narrowed to the caller's tenant when
        // one with an id is given.
        String sql = LIST_MAPPINGS + "where t.isAble = '1' ";

        Tenancy te = (Tenancy) params.get("tenancy");
        if (!(te == null || StringUtils.isBlank(te.getId()))) {
            sql += " and t.tenantId = ? ";
            Object[] param = {te.getId()};
            return this.baseDao.list(sql, param);
        }
        return this.baseDao.list(sql);
    }

    @Override
    public DictionaryMapping getById(String id) {
        return this.baseDao.get(QUERY_BY_ID, new Object[]{id});
    }

    @Override
    public DictionaryMapping save(DictionaryMapping dm) {
        // The argument itself is returned after saving, not whatever baseDao.save gives back.
        this.baseDao.save(dm);
        return dm;
    }

    @Override
    public Boolean deleteByIds(String[] ids) {
        String sql = DELETE_MAPPING;
        Object[] params = null;
        // A null or empty array returns true without touching the database.
        if (ids == null || ids.length < 1) {
            return true;
        } else if (ids.length == 1) {
            params = new Object[]{ids[0]};
            sql += " where t.id = ?";
        } else {
            List<String> preParam = new ArrayList<String>();
            for (int i = 0; i < ids.length; i++)
                preParam.add("?");
            params = ids;
            sql += " where t.id in (" + StringUtils.join(preParam, ", ") + ")";
        }
        // True only when at least one row was deleted, so ids that no longer exist give false.
        return baseDao.delete(sql, params) > 0;
    }

    @Override
    public DictionaryMapping getBySrc(Map params) {
        String srcDataSourceId = (String) params.get("srcDataSourceId");
        String srcCatalogName = (String) params.get("srcCatalogName");
        String srcSchemaName = (String) params.get("srcSchemaName");
        String srcTableName = (String) params.get("srcTableName");
        String srcColName = (String) params.get("srcColName");

        // Data source, table and column are all required: if any is blank no query runs and null
        // is returned. Catalog and schema may be blank.
        if (!(StringUtils.isBlank(srcDataSourceId) || StringUtils.isBlank(srcTableName) || StringUtils.isBlank(srcColName))) {
            Map<String, Object> whereObject = buildWhere(srcDataSourceId, srcCatalogName, srcSchemaName, srcTableName, srcColName);
            String wherehql = (String) whereObject.get("sql");
            List<String> param = (List<String>) whereObject.get("param");
            String sql = LIST_MAPPINGS + wherehql;
            return baseDao.get(sql, param.toArray());
        }
        return null;
    }

    /**
     * Names match case-insensitively, because both the stored field and the value are upper-cased.
     * A blank catalog or schema does not mean any value: it adds "is null", so only mappings
     * stored without one match. For example ds "d1", catalog "hr", blank schema, table "emp",
     * column "code" yields srcDsId = ?, UPPER(srcCatalog) = ?, srcSchema is null, UPPER(srcTable)
     * = ?, UPPER(srcCol) = ? with values d1, HR, EMP, CODE.
     */
    private Map<String, Object> buildWhere(String srcDataSourceId, String srcCatalogName, String srcSchemaName, String srcTableName, String srcColName) {
        List<String> param = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();

        sb.append(" where ");
        sb.append(" t.srcDsId = ? ");
        param.add(srcDataSourceId);


        if (StringUtils.isNotBlank(srcCatalogName)) {
            sb.append(" and UPPER(t.srcCatalog) = ? ");
            param.add(srcCatalogName.toUpperCase());
        } else {
            sb.append(" and t.srcCatalog is null ");
        }


        if (StringUtils.isNotBlank(srcSchemaName)) {
            sb.append(" and UPPER(t.srcSchema) = ? ");
            param.add(srcSchemaName.toUpperCase());
        } else {
            sb.append(" and t.srcSchema is null ");
        }

        sb.append(" and UPPER(t.srcTable) = ? ");
        param.add(srcTableName.toUpperCase());

        sb.append(" and UPPER(t.srcCol) = ? ");
        param.add(srcColName.toUpperCase());

        Map<String, Object> res = new HashMap<String, Object>();
        res.put("sql", sb.toString());
        res.put("param", param);
        return res;
    }

    /**
     * Same matching rules as the five-argument overload, minus the column condition. srcTableName
     * is upper-cased unconditionally, so it must not be null.
     */
    private Map<String, Object> buildWhere(String srcDataSourceId, String srcCatalogName, String srcSchemaName, String srcTableName) {
        List<String> param = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();

        sb.append(" where ");
        sb.append(" t.srcDsId = ? ");
        param.add(srcDataSourceId);


        if (StringUtils.isNotBlank(srcCatalogName)) {
            sb.append(" and UPPER(t.srcCatalog) = ? ");
            param.add(srcCatalogName.toUpperCase());
        } else {
            sb.append(" and t.srcCatalog is null ");
        }


        if (StringUtils.isNotBlank(srcSchemaName)) {
            sb.append(" and UPPER(t.srcSchema) = ? ");
            param.add(srcSchemaName.toUpperCase());
        } else {
            sb.append(" and t.srcSchema is null ");
        }

        sb.append(" and UPPER(t.srcTable) = ? ");
        param.add(srcTableName.toUpperCase());


        Map<String, Object> res = new HashMap<String, Object>();
        res.put("sql", sb.toString());
        res.put("param", param);
        return res;
    }

    @Override
    public List<DictionaryMapping> getBySrcTable(Map params) {
        String srcDataSourceId = (String) params.get("srcDataSourceId");
        String srcCatalogName = (String) params.get("srcCatalogName");
        String srcSchemaName = (String) params.get("srcSchemaName");
        String srcTableName = (String) params.get("srcTableName");

        Map<String, Object> whereObject = buildWhere(srcDataSourceId, srcCatalogName, srcSchemaName, srcTableName);
        String wherehql = (String) whereObject.get("sql");
        List<String> param = (List<String>) whereObject.get("param");
        String sql = LIST_MAPPINGS + wherehql;
        return baseDao.list(sql, param.toArray());
    }

    @Override
    public List<DictionaryMapping> getByDicTableConfig(List<String> ids) {
        List<DictionaryMapping> mappings = new ArrayList<DictionaryMapping>();
        String sql = LIST_MAPPINGS;
        Object[] params = null;
        // A null or empty id list returns a new empty list without querying.
        if (ids == null || ids.size() < 1) {
            return mappings;
        } else if (ids.size() == 1) {
            params = new Object[]{ids.get(0)};
            // dicConfigId is navigated to its id, so this matches mappings by the id of their
            // related configuration.
            sql += " where t.dicConfigId.id = ?";
        } else {
            List<String> preParam = new ArrayList<String>();
            for (int i = 0; i < ids.size(); i++)
                preParam.add("?");
            // The placeholders and ids.toArray() come from the same list size, so they line up one
            // to one.
            params = ids.toArray();
            sql += " where t.dicConfigId.id in (" + StringUtils.join(preParam, ", ") + ")";
        }

        return baseDao.list(sql, params);
    }

    @Override
    public List<DictionaryMapping> getBySrcDsId(String srcDataSourceId) {
        String sql = LIST_MAPPINGS + " where t.srcDsId = ?";
        Object[] params = new Object[]{srcDataSourceId};
        return baseDao.list(sql, params);
    }

    @Override
    public Boolean update(DictionaryMapping mapping) {
        // True when the base DAO's update returns a non-null entity.
        return this.baseDao.update(mapping) != null;
    }

    @Override
    public List<Map<String, Object>> getTableByDsId(String dsId, String tenancyId) {
        // Many mapping rows share a source table, so the GROUP BY over all five selected columns
        // returns each table once.
        String sql = QUERY_TABLE_BY_DSID;
        Object[] param = new Object[]{dsId};
        if (StringUtils.isNotBlank(tenancyId)) {
            // The tenant condition is appended before GROUP BY is added, because where conditions
            // cannot follow it.
            sql += " AND T.TENANTID = ? ";
            param = ArrayUtils.add(param, tenancyId);
        }
        sql += " GROUP BY T.SRC_DS_ID, T.SRC_CATALOG_NAME, T.SRC_SCHEMA_NAME, T.SRC_TABLE_NAME, T.SRC_TABLE_TITLE ";
        // Aliases are passed in the same order as the select list.
        String[] aliasArray = new String[]{"dsId", "catalogname", "schemaname", "name", "title"};
        return baseDao.findByNativeSQLWithAlias(sql, param, aliasArray);
    }

}
