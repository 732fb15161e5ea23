/*
 * Lists, looks up, saves, updates and deletes DictionaryTableConfig entities through the base DAO
 * using HQL. Optional filters are added as text, with their values appended to the parameter array
 * in matching order. isExistName backs a name-uniqueness check that can leave out the record being
 * edited.
 */
package com.valdarex.tempo.datasource.dicconfig.dao.impl;

import com.valdarex.tempo.datasource.dicconfig.dao.IDictionaryTableConfigDao;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Tenancy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DictionaryTableConfigDao implements IDictionaryTableConfigDao {

    @Autowired
    private IBaseDao<DictionaryTableConfig, String> baseDao;

    private static final String LIST_CONFIGS = " from DictionaryTableConfig t ";

    private static final String DELETE_CONFIGS = " delete from DictionaryTableConfig t ";

    private static final String QUERY_BY_ID = " from DictionaryTableConfig t where t.id = ? ";

    @Override
    public GridView list(Map params, PageAble pa) {
        String sql = LIST_CONFIGS + " where 1 = 1";
        Tenancy te = (Tenancy) params.get("tenancy");
        String name = (String) params.get("name");
        Object[] param = new Object[0];
        // The tenant filter applies only when a Tenancy with a non-blank id is present; otherwise
        // configurations of every tenant are listed.
        if (!(te == null || StringUtils.isBlank(te.getId()))) {
            sql += " and t.tenantId = ? ";
            param = ArrayUtils.add(param, te.getId());
        }
        if (StringUtils.isNotBlank(name)) {
            // The name is wrapped in % without escaping, so it matches as a substring and any % or
            // _ it contains also act as wildcards.
            sql += " and t.dicTableName like ? ";
            param = ArrayUtils.add(param, "%" + name + "%");
        }
        GridView list = this.baseDao.list(sql, param, pa);
        return list;
    }

    @Override
    public List<DictionaryTableConfig> listAll(Map params) {
        // Only enabled configurations (isAble = '1'), optionally scoped to the caller's tenant.
        String sql = LIST_CONFIGS + "where t.isAble = '1' ";
        Tenancy te = (Tenancy) params.get("tenancy");
        if (!(te == null || StringUtils.isBlank(te.getId()))) {
            sql += " and t.tenantId = ? ";
            Object[] param = {te.getId()};
            return this.baseDao.list(sql, param);
        }
        return this.baseDao.list(sql);
    }

    @Override
    public DictionaryTableConfig getById(String id) {
        return this.baseDao.get(QUERY_BY_ID, new Object[]{id});
    }

    @Override
    public DictionaryTableConfig save(DictionaryTableConfig dtc) {
        // Returns what baseDao.save returns rather than the argument, unlike
        // DictionaryMappingDao.save.
        return this.baseDao.save(dtc);
    }

    @Override
    public Boolean update(DictionaryTableConfig dtc) {
        DictionaryTableConfig o = this.baseDao.update(dtc);
        return o != null;
    }

    @Override
    public Boolean isExistName(String name, String id, String tenantId) {
        // A non-blank tenantId narrows the search to that tenant, and a non-blank id leaves that
        // record out, so an existing config keeping its own name is no clash. For example, name
        // "Unit", tenant "t1" and id "42" give true only if another t1 config is called "Unit".
        String sql = LIST_CONFIGS + "where dicTableName = ? ";
        Object[] param = {name};
        if(StringUtils.isNotBlank(tenantId)){
            sql += " and t.tenantId = ? ";
            param = ArrayUtils.add(param,tenantId);
        }
        if (StringUtils.isNotBlank(id)) {
            sql += " and t.id != ? ";
            param = ArrayUtils.add(param,id);
        }
        // The full matching list is loaded just to test whether it is empty.
        return this.baseDao.list(sql, param).size() > 0;
    }

    @Override
    public Boolean deleteByIds(String[] ids) {

        String sql = DELETE_CONFIGS;
        Object[] params = null;
        // Same rules as the mapping delete. Empty input returns true without a query, one id uses
        // "=", and several ids use an IN list with one placeholder each. The result is true only
        // if a row was deleted.
        if (ids == null || ids.length < 1) {
            return true;
        } else if (ids.length == 1) {
            params = new Object[]{ids[0]};
            sql += " where t.id = ?";
        } else {
            List<String> preParam = new ArrayList<String>();
            for (int i = 0; i < ids.length; i++)
                preParam.add("?");
            sql += " where t.id in (" + StringUtils.join(preParam, ", ") + ")";
            params = ids;
        }
        return baseDao.delete(sql, params) > 0;
    }
}
