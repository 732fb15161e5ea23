/*
 * Stores and looks up TempoWebMemType nodes through an injected generic base DAO. An update
 * changes only the name, and a delete removes a single node by id; both report success when the
 * affected-row count is positive. Lookups by parent id and by name plus parent id each come in two
 * forms, and the second form adds a tenant filter only when a non-empty tenant id is given.
 */
package com.valdarex.tempo.datasource.webmem.dao.impl;

import com.valdarex.tempo.datasource.webmem.dao.IWebMemTypeDao;
import com.valdarex.tempo.datasource.webmem.model.TempoWebMemType;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * ClassName: WebMemTypeDao <br/>
 * Description: 操作数据库得类 <br/>
 */
@Repository
public class WebMemTypeDao implements IWebMemTypeDao {
    /**
     * 注入一个dao操作类
     */
    @Autowired
    private IBaseDao<TempoWebMemType, String> baseDao;
    /**
     * 更新节点
     */
    private static final String UPDATE = "update TempoWebMemType set name = ? where id = ?";
    /**
     * 删除节点
     */
    private static final String DELETE = "delete TempoWebMemType where id=?";
    /**
     * 查询节点按照父id
     */
    private static final String FIND_BY_PID = "from TempoWebMemType where pid = ?";
    /**
     * 查询节点按照名称及父id
     */
    private static final String FIND_BY_NAME_PID = "from TempoWebMemType where upper(name) = ? and pid = ?";
    /**
     * 查询节点按照层级
     */
    private static final String FIND_TYPES_LEVEL = "";

    @Override
    public boolean save(TempoWebMemType tempoWebMemType) {
        // Success means only that the base DAO returned a non-null result.
        return baseDao.save(tempoWebMemType) != null;
    }

    @Override
    public boolean update(TempoWebMemType tempoWebMemType) {
        // Only the name is written; every other column keeps its stored value. The result is false
        // when no row has this id.
        return baseDao.update(UPDATE, tempoWebMemType.getName(), tempoWebMemType.getId()) > 0;
    }

    @Override
    public boolean delete(String id) {
        return baseDao.delete(DELETE, id) > 0;
    }

    @Override
    public List<TempoWebMemType> queryByPid(String pid) {
        return baseDao.list(FIND_BY_PID, pid);
    }

    @Override
    public List<TempoWebMemType> queryByPidAndTenantId(String pid, String tenantId) {
        String sql = FIND_BY_PID;
        Object[] params = {pid};
        // A null or empty tenant falls back to the plain parent-id query. For example, pid "p1"
        // with tenant "t1" binds {"p1","t1"} to "... where pid = ? and tenantId = ?".
        if (tenantId != null && !"".equals(tenantId)) {
            sql += " and tenantId = ?";
            params = ArrayUtils.add(params, tenantId);
        }
        return baseDao.list(sql, params);
    }

    @Override
    public List<TempoWebMemType> queryByNamePid(String name, String pid) {
        // The query compares upper(name) with the argument exactly as given, so a name containing
        // lower-case letters never matches; callers must upper-case it first.
        return baseDao.list(FIND_BY_NAME_PID, name, pid);
    }

    @Override
    public List<TempoWebMemType> queryByNamePidTenant(String name, String pid, String tenantId) {
        String sql = FIND_BY_NAME_PID;
        Object[] params = {name, pid};
        if (tenantId != null && !"".equals(tenantId)) {
            sql += " and tenantId = ?";
            // ArrayUtils.add returns a new array with the tenant id appended after name and pid,
            // which matches the order of the placeholders.
            params = ArrayUtils.add(params, tenantId);
        }
        return baseDao.list(sql, params);
    }
}
