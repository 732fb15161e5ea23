/*
 * Saves and queries TempoDataSourceWebMem records through an injected generic base DAO, using
 * fixed HQL strings held as constants. Save hands the entity to the base DAO. Both update methods
 * run an HQL update by id that overwrites a fixed set of columns: one set for URL-based entries
 * and one for script-based entries. Batch delete and batch lookup build an "in (?, ?, ...)" list
 * with one placeholder per id, and the paged lookup can add a name filter. The tenant lookup alone
 * uses native SQL over the table names and returns upper-cased codes.
 */
package com.valdarex.tempo.datasource.webmem.dao.impl;

import com.valdarex.tempo.datasource.webmem.dao.IWebMemDao;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * ClassName:WebMemDao <br/>
 * Description: webApi存取数据库接口类 <br/>
 */
@Repository
public class WebMemDao implements IWebMemDao {
    /**
     * 注入基础数据库操作类
     */
    @Autowired
    private IBaseDao<TempoDataSourceWebMem, String> baseDao;
    /**
     * 根据pid获取数据源节点
     */
    private static final String FIND_BY_PID = "from TempoDataSourceWebMem t where t.pid=?";
    /**
     * 根据名称或者编码获取数据源节点
     */
    private static final String FIND_BY_NAME_CODE = "from TempoDataSourceWebMem t where t.name=? or t.code=?";
    /**
     * 根据id查询数据源节点
     */
    private static final String FIND_BY_ID = "from TempoDataSourceWebMem t where t.id=?";
    /**
     * 根据id批量查询数据源节点
     */
    private static final String FIND_BY_IDS = "from TempoDataSourceWebMem t where t.id in(";
    /**
     * 查询所有数据源节点
     */
    private static final String FIND_ALL = "from TempoDataSourceWebMem";
    /**
     * 删除数据源节点
     */
    private static final String DELETE_BY_ID = "delete from TempoDataSourceWebMem where id in( ";
    /**
     * 更新数据源节点
     */
    private static final String UPDATE_BY_ID = "update TempoDataSourceWebMem set name=?,url=?,requestType=?,params=?,mappings=?,headers=?,selecttype=?,csvContainsHead=?,dataType=? where id = ?";
    /**
     * 根据租户id批量查询数据源节点
     */
    private static final String FIND_BY_TENANTID = "SELECT W.CODE AS CODE FROM PF_TEMPO_WEBAPI W LEFT JOIN PF_TEMPO_WEBAPI_TYPE TP ON W.PID = TP.ID ";
    /**
     * 根据脚本类型更新数据源节点
     */
    private static final String UPDATE_WIDTH_SCRIPT = "update TempoDataSourceWebMem set name=?,executescript=?,selecttype=?,mappings=?,csvContainsHead=?,params=?,dataType=? where id=?";

    @Override
    public boolean save(TempoDataSourceWebMem dataSourceWebMem) {
        // Success means only that the base DAO returned a non-null result.
        return baseDao.save(dataSourceWebMem) != null;
    }

    @Override
    public boolean update(TempoDataSourceWebMem dataSourceWebMem) {
        // Overwrites name, url, request type, params, mappings, headers, select type, CSV header
        // flag and data type on the row with this id. The argument order must match the
        // placeholders in UPDATE_BY_ID. The result is true only when at least one row changed, so
        // an unknown id gives false.
        return baseDao.update(UPDATE_BY_ID, dataSourceWebMem.getName(), dataSourceWebMem.getUrl(), dataSourceWebMem.getRequestType(), dataSourceWebMem.getParams(), dataSourceWebMem.getMappings(),
                dataSourceWebMem.getHeaders(), dataSourceWebMem.getSelecttype(), dataSourceWebMem.getCsvContainsHead(), dataSourceWebMem.getDataType(), dataSourceWebMem.getId()) > 0;
    }

    @Override
    public boolean updateWithScript(TempoDataSourceWebMem dataSourceWebMem) {
        // Follows the same pattern as update, but writes the script column in place of url,
        // request type and headers. The argument order follows UPDATE_WIDTH_SCRIPT and ends with
        // the id.
        return baseDao.update(UPDATE_WIDTH_SCRIPT, dataSourceWebMem.getName(), dataSourceWebMem.getExecutescript()
                , dataSourceWebMem.getSelecttype(), dataSourceWebMem.getMappings(), dataSourceWebMem.getCsvContainsHead(), dataSourceWebMem.getParams(), dataSourceWebMem.getDataType(), dataSourceWebMem.getId()) > 0;
    }

    @Override
    public boolean delete(List<String> ids) {
        // A null or empty list deletes nothing and still reports true, and no empty "in ()" clause
        // is ever built.
        if (ids != null && ids.size() > 0) {
            StringBuffer sql = new StringBuffer(DELETE_BY_ID);
            // Writes one placeholder per id, with commas only between them. For three ids the
            // statement ends with "in( ?,?,?)".
            for (int i = 0; i < ids.size(); i++) {
                sql.append("?");
                if (i != ids.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            // The ids bind to the placeholders in list order. The result is true when at least one
            // row was removed.
            return baseDao.delete(sql.toString(), ids.toArray()) > 0;
        }
        return true;
    }

    @Override
    public GridView queryByPid(String pid, PageAble pa) {
        // In this paged form the pid is the only bound parameter, and the paging object is handed
        // to the base DAO.
        return baseDao.list(FIND_BY_PID, new Object[]{pid}, pa);
    }

    @Override
    public GridView queryByPid(Map<String, Object> param, PageAble pa) {
        // Both values are cast to String, so a value of another type under "name" or "pid" throws
        // ClassCastException. A missing pid binds null.
        String name = (String) param.get("name");
        String pid = (String) param.get("pid");

        Object[] params = {pid};

        StringBuffer sql = new StringBuffer(FIND_BY_PID);
        // A null or empty name leaves only the pid filter. Otherwise the name is matched as a
        // substring: for example, "ord" binds "%ord%". ArrayUtils.add returns a new array, so the
        // result must be reassigned.
        if (name != null && !"".equals(name)) {
            sql.append(" and t.name like ?");
            params = ArrayUtils.add(params, "%" + name + "%");
        }

        return baseDao.list(sql.toString(), params, pa);
    }

    @Override
    public List<TempoDataSourceWebMem> queryByPid(String pid) {
        // Unpaged variant that returns every row whose pid matches.
        return baseDao.list(FIND_BY_PID, pid);
    }

    @Override
    public List<TempoDataSourceWebMem> queryByNameAndCode(String name, String code) {
        // The two conditions are joined with OR, so a row matching either the name or the code is
        // returned.
        return baseDao.list(FIND_BY_NAME_CODE, name, code);
    }

    @Override
    public TempoDataSourceWebMem queryById(String id) {
        return baseDao.get(FIND_BY_ID, id);
    }

    @Override
    public List<TempoDataSourceWebMem> queryByIds(List<String> ids) {
        // Null or empty ids return a new empty list without querying.
        if (ids != null && ids.size() > 0) {
            StringBuffer sql = new StringBuffer(FIND_BY_IDS);
            for (int i = 0; i < ids.size(); i++) {
                sql.append("?");
                if (i != ids.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            // Placeholders are built the same way as in delete, with the ids bound in list order.
            return baseDao.list(sql.toString(), ids.toArray());
        }
        return new ArrayList<TempoDataSourceWebMem>();
    }

    @Override
    public List<TempoDataSourceWebMem> queryAll() {
        return baseDao.list(FIND_ALL);
    }

    @Override
    public List<String> getAPITablesByTenantId(String tenantId) {
        // Without a tenant id the join is left unfiltered, so codes under every type are returned.
        String sql = FIND_BY_TENANTID;
        Object[] params = {};
        if (tenantId != null && !"".equals(tenantId)) {
            sql += " where tp.tenantid = ?";
            params = ArrayUtils.add(params, tenantId);
        }
        // Native rows come back as maps keyed by the column alias CODE, which the loop below
        // reads.
        List<Map<String, Object>> codes = baseDao.findByNativeSQLToListMap(sql, params);
        List<String> apicodes = new ArrayList<String>();
        if (codes != null && codes.size() > 0) {
            String code;
            for (int i = 0; i < codes.size(); i++) {
                code = (String) codes.get(i).get("CODE");
                // Each code is upper-cased before it is collected, so "orders" is returned as
                // "ORDERS".
                apicodes.add(code.toUpperCase());
            }
        }
        return apicodes;
    }
}
